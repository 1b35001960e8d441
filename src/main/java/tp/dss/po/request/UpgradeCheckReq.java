/*
 * Asks which upgrades a feed needs, given its current versions, one per resource type in a fixed
 * order.
 */
package tp.dss.po.request;

import java.util.List;

public class UpgradeCheckReq {
	private String feedId;
	private List<Long> vers;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public void setVers(List<Long> vers) {
		this.vers = vers;
	}
}
