/*
 * One value for one stream, passed to DeviceSimulator.publishDatapoint; the value is untyped.
 */
package tp.ass.device.web.request.v2;

public class PublishDatapointReq {
	private String streamId;
	private Object value;

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
