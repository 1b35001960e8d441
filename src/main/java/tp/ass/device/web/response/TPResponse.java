/*
 * Base of every reply: the errcode, which the tests treat as success when it is 0.
 */
package tp.ass.device.web.response;

public class TPResponse {
	private int errcode;

	public int getErrcode() {
		return errcode;
	}
}
