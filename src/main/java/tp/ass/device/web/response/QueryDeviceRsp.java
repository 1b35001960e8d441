/*
 * Device lookup reply: TPResponse's errcode plus the stored Device.
 */
package tp.ass.device.web.response;

import tp.ass.device.po.Device;

public class QueryDeviceRsp extends TPResponse {
	private Device device;

	public Device getDevice() {
		return device;
	}
}
