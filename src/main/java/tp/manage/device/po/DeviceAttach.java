/*
 * Extra activation details for a device: a device name and a comp code.
 */
package tp.manage.device.po;

public class DeviceAttach {
	private String deviceName;
	private String compCode;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setCompCode(String compCode) {
		this.compCode = compCode;
	}
}
