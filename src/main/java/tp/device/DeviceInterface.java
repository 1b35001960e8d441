/*
 * Defines the contract a simulated device UI offers to DeviceSimulator: identity and credentials,
 * the loaded Device, version list and a message handler. The handler is how background threads
 * reach the UI. Worker threads call showMsg or send the what codes below. MyHandler turns toast
 * requests into Toasts and forwards every message to the subclass.
 */
package tp.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

import tp.ass.device.po.Device;
import tp.manage.device.po.DeviceAttach;

public interface DeviceInterface {
	public final static int WHAT_EVENT_ONCONTROL = 0x00010000;
	public final static int REPORT_DATA_SUCCESS = 0x00010000;
	public final static int WHAT_SHOW_TOAST = 0x00020000;
	public final static int DOWNLOAD_UPGRADE_RESOURCE_SUCCESS = 0x00010001;
	public final static int LOAD_DEVICE_SUCCESS = 0x01000000;
	/**
	 * Uses Handler's no-argument constructor, so it binds to the Looper of the thread that creates
	 * it, which must have one. The Toast and myHandleMessage then run on that thread.
	 */
	public abstract static class MyHandler extends Handler {
		private Context context;
		public MyHandler(Context context) {
			this.context = context;
		}
		public abstract void myHandleMessage(Message msg);
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A WHAT_SHOW_TOAST message must carry a String in obj, or the cast fails. Other codes
			// fall through untouched, and every message, toast or not, still reaches
			// myHandleMessage afterwards.
			switch (msg.what) {
			case DeviceInterface.WHAT_SHOW_TOAST:
				String content = (String) msg.obj;
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
				break;
			case DeviceInterface.DOWNLOAD_UPGRADE_RESOURCE_SUCCESS:
				
				break;
			}
			this.myHandleMessage(msg);
		}
		/**
		 * Can be called from any thread. The text is queued and shown later on the handler's
		 * thread, not during this call.
		 */
		public void showMsg(String content) {
			Message msg = this.obtainMessage();
			msg.obj = content;
			msg.what = DeviceInterface.WHAT_SHOW_TOAST;
			this.sendMessage(msg);
		}
	}

	public static class SystemStream {
		public static final String STREAM_CONFIG = "@stream_config";
		public static final String DEVICE_UPGRADE = "@device_upgrade";
	}
	
	public void startup();
	public String getProductSecret();
	public Device getDevice();
	public void setDevice(Device device);
	public String getDeviceName();
	public DeviceAttach getDeviceAttach();
	public List<Long> getVers();
	public MyHandler getHandler();
}
