/*
 * Holds a device's identity: its deviceId, the feedId and accessKey that an activation reply
 * carries, and a TCP port and addresses. Every value is a string, the port included. lanIp and vip
 * only have getters, so nothing here sets them.
 */
package tp.ass.device.po;

public class Device {
	private String deviceId;
	private String feedId;
	private String accessKey;
	/**
	 * Kept as text, unlike ActivateDeviceRsp.serverPort, which is an int.
	 */
	private String tcpPort;
	private String wanIp;
	private String lanIp;
	private String vip;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getTcpPort() {
		return tcpPort;
	}

	public void setTcpPort(String tcpPort) {
		this.tcpPort = tcpPort;
	}

	public String getWanIp() {
		return wanIp;
	}

	public void setWanIp(String wanIp) {
		this.wanIp = wanIp;
	}

	public String getLanIp() {
		return lanIp;
	}

	public String getVip() {
		return vip;
	}
}
