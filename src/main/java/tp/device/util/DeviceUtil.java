/*
 * Builds device ids by joining the Wi-Fi MAC address from CommonTools and a product secret with an
 * underscore, and makes random MAC-like hex strings.
 */
package tp.device.util;

import android.content.Context;

import com.clib.util.HexUtil;

import java.util.Random;

public class DeviceUtil
{
	public static String getDeviceId(String productSecret)
	{
		String mac=CommonTools.getInstance().getMacAddress();
		return mac+"_"+productSecret;
	}
	
	public static String getDeviceId(Context ctx,String productSecret)
	{
		String mac=CommonTools.getInstance(ctx).getMacAddress();
		// Uses the fixed value SIMU_0000 when the MAC is null, empty or the text "null", so the id
		// still has a prefix.
		if(mac==null||mac.length()==0||mac.equals("null"))
		{
			mac="SIMU_0000";
		}
		
		return mac+"_"+productSecret;
	}
	
	public static String genMac()
	{
		Random rd = new Random();
		byte[] macs = new byte[6];
		for(int i=0;i<6;i++)
		{
			int num=rd.nextInt(255);
			// Six random bytes are hex-encoded by HexUtil and also printed to standard output.
			macs[i] = (byte)num;
		}
		String mac=HexUtil.bytesToHexString(macs); 
		System.out.println(mac);
		return mac;
	}
}
