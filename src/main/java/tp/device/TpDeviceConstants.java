/*
 * Central place for the addresses the device code talks to: a host read once at class load, two
 * base paths built on it, and static methods that prepend the http scheme and append API routes
 * with the ids callers pass in. It also holds response and version codes, a header key, the QR
 * size, reserved stream ids, a preferences file name and a folder on external storage.
 */
package tp.device;

import android.os.Environment;

public class TpDeviceConstants
{
	/**
	 * Read from the tp.ass.host system property when the class is initialised, so the property has
	 * to be set before anything touches this class; the final fields built from it never see later
	 * changes.
	 */
	public static final String ip=System.getProperty("tp.ass.host", "203.0.113.46");
	public static final String PROTOCAL="http://";
	public static final String TCP_PORT="16666";
	public static final String cdnHost=ip+"/coffee-cdn";
	public static final String assWebHost = ip+"/coffee-ass";  
	
	
	
	public static String getResourceHttpPath(String resPath)
	{
		return PROTOCAL+cdnHost+resPath;
	}
	
	public static String getDeviceUploadPath(String formatName)
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/upload/"+formatName;
	}
	public static String getQueryDevicePath(String deviceId)
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/did/"+deviceId;
	}
	public static String getReportDatapointPath(String feedId)
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/"+feedId+"/datapoint";
	}
	public static String getWarnDatapointPath(String feedId)
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/"+feedId+"/warndata";
	}
	public static String getDeviceActivatePath()
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/activate";
	}
	public static String getDeviceUpgradeCheckPath()
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/upgrade/check";
	}
	public static String getPublishDatapointPath(String feedId)
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/"+feedId+"/datapoint/publish";
	}
	public static String getSubscribeDatapointPath()
	{
		return PROTOCAL+assWebHost+"/v2/deviceapi/device/datapoint/subscribe";
	}
	
	public static String getResource(String resUuid)
	{
		return PROTOCAL+assWebHost+"/v2/resource/"+resUuid+"/query";
	}
	
	public static final int RSP_SUCCESS=0;
	public static final int DEFAULT_VERSIOIN=2;	
	public static final int VER_1=1;	
	public static final int VER_2=2;
	
	public static String HEADER_TP_KEY="TP_KEY";

	public static int qrWidth=250,qrHeight=250; 
	
	public static class StreamId
	{
		public static String SYS_STREAM_CONFIG="@stream_config";
		public static String SUGGEST_TIMERE="@timer";
		public static String SYS_DEVICE_UPGRADE="@device_upgrade";
	}
	
	public static final String  SP_FILE="spfile";
	public static final String SDCARD_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tpdevice/";
}
