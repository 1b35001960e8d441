/*
 * Datapoint report for one feed: a list of streams, each an id with an untyped value. The tests
 * expect a temperature of 92 to be sent as {"streamId":"temperature","value":92}.
 */
package tp.ass.device.web.request.v2;

import java.util.List;

public class ReportDatapointReq {
	private String feedId;
	private List<Stream> streams;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public void setStreams(List<Stream> streams) {
		this.streams = streams;
	}

	public static class Stream {
		private String streamId;
		private Object value;

		public void setStreamId(String streamId) {
			this.streamId = streamId;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
