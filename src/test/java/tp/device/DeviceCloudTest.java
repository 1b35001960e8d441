/*
 * Tests what the library passes to its caller, under Robolectric and against a fresh CloudStandIn
 * for each test. Handler message codes are collected in handled and event callbacks as short
 * strings in events. Most tests first wait in online() for activation and a heartbeat. They then
 * drive the DeviceSimulator and wait with await(), which idles the main looper so posted work and
 * toasts run. Caller acts as an app that also subscribes and keeps upgrade versions.
 */
package tp.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Message;

import coffee.shop.po.request.ApplyRefundReq;
import coffee.shop.po.request.MakeOrderReq;
import coffee.shop.po.response.QueryDeviceGoodsRsp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import tp.ass.device.web.request.v2.PublishDatapointReq;
import tp.ass.device.web.request.v2.ReportDatapointReq;
import tp.ass.device.web.request.v2.ReportWarnDatapointReq;
import tp.ass.device.web.request.v2.SubscribeDatapointReq;
import tp.ass.device.web.response.SubscribeDatapointRsp;
import tp.ass.device.web.response.TPResponse;
import tp.device.DeviceSimulator.DeviceEvent.CtrlStream;
import tp.device.coffee.adapter.CoffeeDeviceInterfaceAdapter;
import tp.device.coffee.event.CoffeeDeviceEvent;
import tp.device.coffee.task.MakeOrderAsyncTask;
import tp.device.coffee.task.QueryDeviceGoodsAsyncTask;
import tp.device.coffee.task.RefundApplyAsyncTask;

/** The jobs that reach the caller's handler and event, against the stand-in for the servers (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class DeviceCloudTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both lists keep arrival order. CopyOnWriteArrayList lets them be filled from other threads
	 * while a test reads them.
	 */
	private final List<Integer> handled = new CopyOnWriteArrayList<>();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CloudStandIn cloud;
	private DeviceInterface.MyHandler handler;
	/**
	 * Turns each callback into a short string, for example onPaySuccess(42) into "paid 42", so
	 * tests can compare events with plain lists.
	 */
	private CoffeeDeviceEvent event = new CoffeeDeviceEvent() {
		public void onReceiveTranspTransfer(String value) {
			events.add("transp " + value);
		}

		public void onPaySuccess(Long orderId) {
			events.add("paid " + orderId);
		}

		public void onPayFail(Long orderId) {
			events.add("failed " + orderId);
		}

		public void onReportData(TPResponse response) {
			events.add("report " + response.getErrcode());
		}
	};

	/** The library's caller as an app writes it: the coffee adapter with versions and a subscription. */
	private class Caller extends CoffeeDeviceInterfaceAdapter implements DeviceSubscribeInterface {
		/**
		 * Starts at version 1 for each of the three resource types. It is an ArrayList rather than
		 * List.of because the upgrade test expects the entries that getVers hands out to be
		 * replaced in place.
		 */
		final List<Long> vers = new ArrayList<>(List.of(1L, 1L, 1L));

		Caller() {
			// super reads the handler field, which startCloud assigns, so a Caller can only be
			// built inside a test, never in a field initialiser.
			super(app, handler, event);
		}

		public List<Long> getVers() {
			return vers;
		}

		public void onSubscribe(SubscribeDatapointRsp.Datapoint datapoint) {
			events.add("subscribed " + datapoint.value);
		}
	}

	@Before
	public void startCloud() throws Exception {
		cloud = CloudStandIn.start();
		// Only records each what code; a new handler is built for every test.
		handler = new DeviceInterface.MyHandler(app) {
			public void myHandleMessage(Message msg) {
				handled.add(msg.what);
			}
		};
	}

	@After
	public void stopCloud() throws Exception {
		// Frees the HTTP port from tp.ass.host so that the next test's CloudStandIn.start can bind
		// it again.
		cloud.stop();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Idles the main looper before each check so posted handler work and toasts have run.
		// Fails with "timed out" after 15 seconds of 20 ms rounds.
		for (long end = System.currentTimeMillis() + 15000;; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private <T extends CoffeeDeviceInterfaceAdapter> T online(T adapter) throws InterruptedException {
		// A recorded heartbeat also means CloudStandIn has bound the device's TCP link to its
		// feed, so controls can be pushed from here on.
		await(() -> adapter.getDevice() != null && cloud.reported(adapter.getDevice().getFeedId()).contains("heartbeat"));
		return adapter;
	}

	private void publish(Caller caller, String streamId, String value) throws InterruptedException {
		// Counted first so that await waits for a new toast, not one already shown with the same
		// text.
		int shown = ShadowToast.shownToastCount();
		PublishDatapointReq req = new PublishDatapointReq();
		req.setStreamId(streamId);
		req.setValue(value);
		caller.getSimulator().publishDatapoint(req);
		await(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("发布消息成功...", ShadowToast.getTextOfLatestToast());
	}

	private static List<ReportDatapointReq.Stream> temperature(int value) {
		ReportDatapointReq.Stream stream = new ReportDatapointReq.Stream();
		stream.setStreamId("temperature");
		stream.setValue(value);
		return List.of(stream);
	}

	@Test
	public void newDeviceIsActivatedAndHeartbeats() throws Exception {
		CoffeeDeviceInterfaceAdapter adapter = online(new CoffeeDeviceInterfaceAdapter(app, handler, event));
		// The first entry CloudStandIn keeps for a feed is the activation body. It is expected to
		// carry compCode WSD and the deviceId as deviceName.
		String activation = cloud.reported(adapter.getDevice().getFeedId()).get(0);
		assertTrue(activation, activation.startsWith("activate ") && activation.contains("\"compCode\":\"WSD\"")
				&& activation.contains("\"deviceName\":\"" + adapter.getDevice().getDeviceId() + "\""));
	}

	@Test
	public void knownDeviceIsLoadedAndConnects() throws Exception {
		String feedId = online(new Caller()).getDevice().getFeedId();
		// A second Caller on the same host is expected to load the stored device with the same
		// feedId instead of activating a new one, then connect and heartbeat again on that feed.
		Caller again = new Caller();
		await(() -> handled.contains(DeviceInterface.LOAD_DEVICE_SUCCESS));
		assertEquals(feedId, again.getDevice().getFeedId());
		await(() -> Collections.frequency(cloud.reported(feedId), "heartbeat") == 2);
	}

	@Test
	public void controlsSentBackToBackReachThePayAndTransferHooks() throws Exception {
		String feedId = online(new Caller()).getDevice().getFeedId();
		// Three controls go out on one connection without waiting, and the events must arrive in
		// sending order. pay_1_42 must reach onPaySuccess(42) and pay_-1_43 onPayFail(43).
		// CloudStandIn URL-encodes the control streams, so the percent sign and the non-ASCII text
		// in the third value check that they are decoded back exactly.
		assertTrue(cloud.pushControl(feedId, "@notify", "pay_1_42"));
		cloud.pushControl(feedId, "@notify", "pay_-1_43");
		cloud.pushControl(feedId, "@transp_transfer", "{\"msg\":\"50% 热\"}");
		await(() -> events.size() == 3);
		assertEquals(List.of("paid 42", "failed 43", "transp {\"msg\":\"50% 热\"}"), events);
	}

	@Test
	public void otherPayStatusesShortNoticesAndOtherStreamsAreIgnored() {
		// Calls onControl directly, with no network. Only the last stream may reach a hook. Status
		// 0 is neither paid nor failed, a notice without an order id and an empty one are skipped,
		// and a refund prefix and the @other stream are ignored. pay_1_47_x still yields order 47,
		// so parts past the third are tolerated.
		event.onControl(List.of(new CtrlStream("@notify", "pay_0_44"), new CtrlStream("@notify", "pay_1"),
				new CtrlStream("@notify", ""), new CtrlStream("@notify", "refund_1_45"),
				new CtrlStream("@other", "pay_1_46"), new CtrlStream("@notify", "pay_1_47_x")));
		assertEquals(List.of("paid 47"), events);
	}

	@Test
	public void reportedDatapointsAreStored() throws Exception {
		Caller caller = online(new Caller());
		String feedId = caller.getDevice().getFeedId();
		caller.getSimulator().reportDatapoint(temperature(92));
		// "report 0" is onReportData with errcode 0, sent once CloudStandIn has stored the
		// datapoint.
		await(() -> events.contains("report 0"));
		// CloudStandIn stores the body as it arrived, after "datapoint ", so this pins the
		// request's JSON field names and their order.
		assertTrue(cloud.reported(feedId).contains("datapoint {\"feedId\":\"" + feedId + "\",\"streams\":[{\"streamId\":\"temperature\",\"value\":92}]}"));
	}

	@Test
	public void reportedWarningsAreStored() throws Exception {
		Caller caller = online(new Caller());
		ReportWarnDatapointReq.Datapoint warning = new ReportWarnDatapointReq.Datapoint();
		warning.setStreamId("water");
		warning.setValue("low");
		caller.getSimulator().reportWarnDatapoint(List.of(warning));
		await(() -> "告警数据上报成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cloud.reported(caller.getDevice().getFeedId()).contains("warndata {\"datapoints\":[{\"streamId\":\"water\",\"value\":\"low\"}]}"));
	}

	@Test
	public void subscriptionGetsPublishedValuesDecodedUntilStopped() throws Exception {
		Caller caller = online(new Caller());
		SubscribeDatapointReq req = new SubscribeDatapointReq();
		req.setFeedId(caller.getDevice().getFeedId());
		req.setStreamId("@chat");
		// CloudStandIn holds each subscribe request for up to 3 seconds, waiting for a publish,
		// and URL-encodes string values. The event is expected to show the text decoded, with the
		// non-ASCII character and the ampersand intact.
		caller.getSimulator().subscribeDatapoint(req);
		publish(caller, "@chat", "热 coffee & milk");
		await(() -> events.contains("subscribed 热 coffee & milk"));
		// A subscribe request still in flight when stopSubscribe runs may take x. Only y,
		// published after it, must never show up within the 1.5 second wait.
		caller.getSimulator().stopSubscribe();
		publish(caller, "@chat", "x");
		publish(caller, "@chat", "y");
		Thread.sleep(1500);
		assertFalse(events.toString(), events.contains("subscribed y"));
	}

	@Test
	public void newerReleasesArePushedAndUpdateVers() throws Exception {
		Caller caller = online(new Caller());
		// CloudStandIn holds firmware, web and config at indexes 0, 1 and 2. With vers at 1, 1, 1,
		// firmware 3 and config 2 are newer and are pushed as code 1010 controls. Web stays at 0
		// and is not pushed, so two downloads and vers of 3, 1, 2 are expected.
		cloud.release("firmware", 3);
		cloud.release("config", 2);
		caller.getSimulator().checkUpgrade();
		await(() -> Collections.frequency(handled, DeviceInterface.DOWNLOAD_UPGRADE_RESOURCE_SUCCESS) == 2);
		assertEquals(List.of(3L, 1L, 2L), caller.vers);
		assertTrue(ShadowToast.showedToast("检查更新..."));
	}

	@Test
	public void shutdownEndsTheHeartbeat() throws Exception {
		// Snapshot taken before going online, so the heartbeat sender can be found as the new
		// thread whose name ends in -send.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Caller caller = online(new Caller());
		Thread heartbeat = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().endsWith("-send")).findFirst().get();
		caller.getSimulator().shutdown();
		// Waits up to 3 seconds for that thread to end after shutdown.
		heartbeat.join(3000);
		assertFalse(heartbeat.isAlive());
	}

	@Test
	public void goodsComeWithParsedDates() throws Exception {
		String feedId = online(new Caller()).getDevice().getFeedId();
		QueryDeviceGoodsRsp rsp = new QueryDeviceGoodsAsyncTask().execute(feedId).get();
		assertEquals(0, rsp.getErrcode());
		assertEquals("2026-11-02 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rsp.getGoods().get(0).getUpdateTime()));
	}

	@Test
	public void orderGetsAnIdAndIsRefundedOnce() throws Exception {
		MakeOrderReq order = new MakeOrderReq();
		// No feedId is set: CloudStandIn's makeorder only checks that the goods id is in its
		// catalogue.
		order.setGoodsId(2L);
		ApplyRefundReq refund = new ApplyRefundReq();
		refund.setOrderId(new MakeOrderAsyncTask().execute(order).get().getOrderId());
		assertEquals(0, new RefundApplyAsyncTask().execute(refund).get().getErrcode());
		// A second refund of the same order must get a non-zero errcode, because CloudStandIn
		// moves each order from not refunded to refunded only once.
		assertNotEquals(0, new RefundApplyAsyncTask().execute(refund).get().getErrcode());
	}

	@Test
	public void showMsgToastsThenHandsTheMessageOn() {
		// showMsg is expected to post its work: the toast and the WHAT_SHOW_TOAST code only appear
		// after the main looper is idled.
		handler.showMsg("咖啡已就绪");
		shadowOf(getMainLooper()).idle();
		assertEquals("咖啡已就绪", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(DeviceInterface.WHAT_SHOW_TOAST), handled);
	}

	@Test
	public void reportBeforeTheDeviceIsLoadedSendsNothing() throws Exception {
		// A DeviceSimulator built directly has no device loaded, so reportDatapoint is expected to
		// send nothing and never call onReportData. The sleep gives any stray callback time to
		// arrive.
		new DeviceSimulator(app, event, null, "coffee").reportDatapoint(temperature(1));
		Thread.sleep(500);
		assertEquals(List.of(), events);
	}

	@Test
	public void cloudErrorsReachTheCaller() throws Exception {
		Caller caller = online(new Caller());
		// Spoils the key on the device object. CloudStandIn answers a wrong accessKey with 403,
		// which must reach onReportData as a non-zero errcode.
		caller.getDevice().setAccessKey("wrong");
		caller.getSimulator().reportDatapoint(temperature(1));
		await(() -> !events.isEmpty());
		assertNotEquals("report 0", events.get(0));
		// An unknown feed gets a 404 errcode from the goods query, and goods 99, which is not in
		// the catalogue, leaves orderId null.
		assertNotEquals(0, new QueryDeviceGoodsAsyncTask().execute("no-such-feed").get().getErrcode());
		MakeOrderReq order = new MakeOrderReq();
		order.setGoodsId(99L);
		assertNull(new MakeOrderAsyncTask().execute(order).get().getOrderId());
	}

	@Test
	public void withTheServersDownReportsFailQuietlyAndTasksReturnNull() throws Exception {
		Caller caller = online(new Caller());
		// With both servers stopped, the report must fail without any callback, and both tasks are
		// expected to return null rather than throw.
		cloud.stop();
		caller.getSimulator().reportDatapoint(temperature(1));
		assertNull(new QueryDeviceGoodsAsyncTask().execute(caller.getDevice().getFeedId()).get());
		assertNull(new MakeOrderAsyncTask().execute(new MakeOrderReq()).get());
		assertEquals(List.of(), events);
	}
}
