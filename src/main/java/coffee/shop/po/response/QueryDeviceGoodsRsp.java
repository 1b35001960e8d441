/*
 * Goods list reply: TPResponse's errcode plus the goods, each with an id, a name, a price and an
 * update time as a Date. There are no setters, so the values come only from whatever parses the
 * reply. The tests expect updateTime to be parsed from "yyyy-MM-dd HH:mm:ss" text.
 */
package coffee.shop.po.response;

import java.util.Date;
import java.util.List;

import tp.ass.device.web.response.TPResponse;

public class QueryDeviceGoodsRsp extends TPResponse {
	private List<Goods> goods;

	public List<Goods> getGoods() {
		return goods;
	}

	public static class Goods {
		private Long goodsId;
		private String goodsName;
		private Double price;
		private Date updateTime;

		public Long getGoodsId() {
			return goodsId;
		}

		public String getGoodsName() {
			return goodsName;
		}

		public Double getPrice() {
			return price;
		}

		public Date getUpdateTime() {
			return updateTime;
		}
	}
}
