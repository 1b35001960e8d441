/*
 * Order reply: TPResponse's errcode plus the new orderId, which the tests expect null on error.
 */
package coffee.shop.po.response;

import tp.ass.device.web.response.TPResponse;

public class MakeOrderRsp extends TPResponse {
	private Long orderId;

	public Long getOrderId() {
		return orderId;
	}
}
