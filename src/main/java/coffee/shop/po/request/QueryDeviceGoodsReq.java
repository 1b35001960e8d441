/*
 * Request naming the device feed whose goods list is asked for.
 */
package coffee.shop.po.request;

public class QueryDeviceGoodsReq {
	private String feedId;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
}
