/*
 * Activation reply: the new feedId and accessKey plus a server IP and port, the port as an int, on
 * top of TPResponse's errcode.
 */
package tp.ass.device.web.response;

public class ActivateDeviceRsp extends TPResponse {
	private String feedId;
	private String accessKey;
	private String serverIp;
	private int serverPort;

	public String getFeedId() {
		return feedId;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}
}
