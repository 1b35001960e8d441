/*
 * Warning report: a list of stream id and value pairs. Unlike ReportDatapointReq, it carries no
 * feedId of its own.
 */
package tp.ass.device.web.request.v2;

import java.util.List;

public class ReportWarnDatapointReq {
	private List<Datapoint> datapoints;

	public void setDatapoints(List<Datapoint> datapoints) {
		this.datapoints = datapoints;
	}

	public static class Datapoint {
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
