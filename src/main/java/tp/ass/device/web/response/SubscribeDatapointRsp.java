/*
 * Subscription reply with one datapoint, whose public fields onSubscribe implementations read
 * directly.
 */
package tp.ass.device.web.response;

public class SubscribeDatapointRsp extends TPResponse {
	private Datapoint datapoint;

	public Datapoint getDatapoint() {
		return datapoint;
	}

	public static class Datapoint {
		public String streamId;
		public Object value;
	}
}
