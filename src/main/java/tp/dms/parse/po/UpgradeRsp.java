/*
 * Upgrade notice: a code and a control naming a resource type and a version.
 */
package tp.dms.parse.po;

public class UpgradeRsp {
	private int code;
	private Upgrade control;

	public Upgrade getControl() {
		return control;
	}

	public static class Upgrade {
		public String type;
		public Long ver;
	}
}
