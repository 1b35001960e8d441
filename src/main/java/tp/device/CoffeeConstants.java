/*
 * Builds the coffee ASS endpoint URLs once, at class load, from an HTTP base whose host is read
 * from the coffee.ass.host system property, with a built-in default.
 */
package tp.device;

public class CoffeeConstants {
	private static String ASS_PREFIX_API = "http://" + System.getProperty("coffee.ass.host", "203.0.113.10") + "/coffee-ass/v1";
	public static class ASS_API {
		//客户端调用ASS下单接口
		public static String MAKE_ORDER = ASS_PREFIX_API + "/shop/makeorder";
		//客户端调用ASS获取产品商品列表
		public static String QUERY_DEVICE_GOODS = ASS_PREFIX_API + "/shop/device/goods";
		//客户端调用ASS申请退款
		public static String APPLY_REFUND = ASS_PREFIX_API + "/shop/refund/apply";
	}
}
