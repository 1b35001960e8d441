/*
 * Walks one coffee device through its life against CloudStandIn under Robolectric. It builds the
 * adapter with a handler and an event that only print what they get, waits for the device to come
 * online, reports a temperature, pushes a @transp_transfer control and waits for the event to see
 * it. It then lists the goods, orders the first one and shuts down. The steps must run in this
 * order, because each one after activation uses the feedId learned there.
 */
package tp.device.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import coffee.shop.po.request.MakeOrderReq;
import coffee.shop.po.response.QueryDeviceGoodsRsp;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;
import tp.ass.device.web.request.v2.ReportDatapointReq;
import tp.ass.device.web.response.TPResponse;
import tp.device.DeviceInterface;
import tp.device.coffee.adapter.CoffeeDeviceInterfaceAdapter;
import tp.device.coffee.event.CoffeeDeviceEvent;
import tp.device.coffee.task.MakeOrderAsyncTask;
import tp.device.coffee.task.QueryDeviceGoodsAsyncTask;

/**
 * Brings a coffee machine online against the stand-in servers (stubs/), reports a datapoint, takes a
 * control, lists the goods and places an order. Robolectric is its Android host; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class CoffeeDeviceExample {
	/**
	 * Set by onReceiveTranspTransfer and polled by the second waitFor, so the run goes on only
	 * once the pushed control has come back through the event.
	 */
	private boolean tookControl;

	@Test
	public void run() throws Exception {
		CloudStandIn cloud = CloudStandIn.start();
		Context context = RuntimeEnvironment.getApplication();
		// Only prints each message code in hex with its payload; the example never acts on
		// messages.
		DeviceInterface.MyHandler handler = new DeviceInterface.MyHandler(context) {
			public void myHandleMessage(Message msg) {
				System.out.println("handler: what=0x" + Integer.toHexString(msg.what) + " obj=" + msg.obj);
			}
		};
		CoffeeDeviceEvent event = new CoffeeDeviceEvent() {
			public void onReceiveTranspTransfer(String value) {
				System.out.println("control @transp_transfer: " + value);
				tookControl = true;
			}

			public void onPaySuccess(Long orderId) {
				System.out.println("paid: " + orderId);
			}

			public void onPayFail(Long orderId) {
				System.out.println("payment failed: " + orderId);
			}

			public void onReportData(TPResponse response) {
				System.out.println("datapoint reported, errcode " + response.getErrcode());
			}
		};
		// Nothing else is called to connect: the waitFor below relies on construction alone to
		// bring the device online.
		CoffeeDeviceInterfaceAdapter adapter = new CoffeeDeviceInterfaceAdapter(context, handler, event);
		// Waits until getDevice() is set and CloudStandIn has logged a heartbeat for the feed.
		// CloudStandIn binds the device's TCP link at that moment, so the pushControl below has a
		// connection to write to.
		waitFor(() -> adapter.getDevice() != null && cloud.reported(adapter.getDevice().getFeedId()).contains("heartbeat"));
		String feedId = adapter.getDevice().getFeedId();
		System.out.println("online: feedId " + feedId + ", deviceId " + adapter.getDevice().getDeviceId());

		ReportDatapointReq.Stream stream = new ReportDatapointReq.Stream();
		stream.setStreamId("temperature");
		stream.setValue(92);
		adapter.getSimulator().reportDatapoint(List.of(stream));
		cloud.pushControl(feedId, "@transp_transfer", "{\"cups\":2}");
		// Needs the control callback and more than the two entries, activation and heartbeat, that
		// were recorded while coming online.
		waitFor(() -> tookControl && cloud.reported(feedId).size() > 2);
		System.out.println("the cloud holds: " + cloud.reported(feedId));

		// get() blocks this thread until the task's result is ready.
		QueryDeviceGoodsRsp goods = new QueryDeviceGoodsAsyncTask().execute(feedId).get();
		for (QueryDeviceGoodsRsp.Goods g : goods.getGoods()) {
			System.out.println("goods " + g.getGoodsId() + " " + g.getGoodsName() + " " + g.getPrice() + ", updated " + g.getUpdateTime());
		}
		MakeOrderReq order = new MakeOrderReq();
		order.setFeedId(feedId);
		// get(0) throws when the goods list is empty.
		order.setGoodsId(goods.getGoods().get(0).getGoodsId());
		System.out.println("new orderId: " + new MakeOrderAsyncTask().execute(order).get().getOrderId());
		adapter.getSimulator().shutdown();
		cloud.stop();
	}

	/**
	 * Runs up to 500 rounds of a 20 ms sleep, about 10 seconds, idling the main looper each round
	 * so posted handler work runs. Unlike DeviceCloudTest.await, it returns without error when
	 * time runs out.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
