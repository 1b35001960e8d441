/*
 * Activation request: the deviceId plus a DeviceAttach with a name and a comp code. The tests
 * expect the name to equal the deviceId.
 */
package tp.ass.device.web.request;

import tp.manage.device.po.DeviceAttach;

public class DeviceActivateReq {
	private String deviceId;
	private DeviceAttach deviceAttach;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceAttach(DeviceAttach deviceAttach) {
		this.deviceAttach = deviceAttach;
	}
}
