/*
 * Holds the orderId for a refund request, sent by RefundApplyAsyncTask.
 */
package coffee.shop.po.request;

public class ApplyRefundReq {
	private Long orderId;

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}
}
