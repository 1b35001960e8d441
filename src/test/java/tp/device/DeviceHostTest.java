/*
 * Checks facts that CommonTools and DeviceUtil read from the Android host, with the host set up
 * through Robolectric shadows: screen size, IMEI, version name, installed apps, and a device id
 * built from the Wi-Fi MAC. CommonTools keeps one instance per process. Each setup therefore
 * clears its mInstance field by reflection before the code under test runs, so values put on the
 * shadows are read afresh.
 */
package tp.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import tp.device.util.CommonTools;
import tp.device.util.DeviceUtil;

/** The jobs that only read the Android host. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHostTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** CommonTools is a process-wide singleton: each test starts it anew on its own host. */
	private static void forgetCommonTools() throws Exception {
		// A private static field looked up by name: renaming mInstance in CommonTools makes this
		// throw NoSuchFieldException.
		Field instance = CommonTools.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void setMac(String mac) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		// Clears the singleton as well, so that no instance made before this MAC was set is
		// reused.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		forgetCommonTools();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void screenAndDeviceFactsComeFromTheHost() throws Exception {
		// Cleared first, so that createInstance builds on this test's activity and shadows.
		forgetCommonTools();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The permission and the shadow's device id are set before CommonTools is created.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		CommonTools tools = CommonTools.createInstance(activity);
		tools.setScreenParams(activity);
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// The qualifiers give a width of 360 dp at xhdpi, a density of 2, so 720 pixels.
		assertEquals(720, tools.getScreenWidth());
		// The display height is expected to be the screen height minus the status bar.
		assertEquals(tools.getScreenHeight() - tools.getStatusBarHeight(), tools.getDisplayHeight());
		assertEquals(113, CommonTools.countPixels(100));
		assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, tools.getDisplayMetrics());
		assertEquals("356938035643809", tools.getIMEI());
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, tools.getVersionName());
		assertTrue(tools.isApplicationInstalled(app.getPackageName()));
		assertFalse(tools.isApplicationInstalled("no.such.app"));
	}

	@Test
	public void deviceIdIsTheMacAndSecretOrSimuWithoutAMac() throws Exception {
		setMac("aa:bb:cc:dd:ee:01");
		// With a MAC, the id is the MAC, an underscore and the given secret. Without one, it falls
		// back to SIMU_0000_ plus the secret.
		assertEquals("aa:bb:cc:dd:ee:01_S1", DeviceUtil.getDeviceId(app, "S1"));
		setMac(null);
		assertEquals("SIMU_0000_S1", DeviceUtil.getDeviceId(app, "S1"));
		// genMac is expected to give 12 lowercase hex digits with no separators.
		assertTrue(DeviceUtil.genMac().matches("[0-9a-f]{12}"));
	}
}
