/*
 * Order request naming the device feed and the chosen goods id.
 */
package coffee.shop.po.request;

public class MakeOrderReq {
	private String feedId;
	private Long goodsId;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public void setGoodsId(Long goodsId) {
		this.goodsId = goodsId;
	}
}
