/*
 * Names the feed and stream whose published values a subscription fetches.
 */
package tp.ass.device.web.request.v2;

public class SubscribeDatapointReq {
	private String feedId;
	private String streamId;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
}
