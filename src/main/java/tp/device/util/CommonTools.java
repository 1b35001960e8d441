/*
 * Shared helper that caches device and app facts: the application context, screen sizes, MAC
 * address, IMEI, version strings and display metrics. Most getters look their value up on first
 * use and store it in a field for later calls. A single instance lives in a static field, and
 * whichever factory runs first decides whether it has a context. setScreenParams must run from an
 * activity before the screen getters or countPixels give non-zero values.
 */
package tp.device.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.UUID;

public class CommonTools 
{
	private static CommonTools mInstance = null;
	
	/**
	 * The context is used only when no instance exists yet; if getInstance() without a context ran
	 * first, the stored instance keeps a null context and this call returns it unchanged.
	 */
	public static CommonTools createInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new CommonTools(context);
		}
		return mInstance;
	}

	/**
	 * Creates an instance without a context when none exists, so getters that use the context,
	 * such as getMacAddress, need a context factory to have run earlier.
	 */
	public static CommonTools getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new CommonTools();
		}
		return mInstance;
	}
	
	public static CommonTools getInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new CommonTools(context);
		}
		return mInstance;
	}
	
	private ContentResolver 	mContentResolver = null;
	
	private Context				mAppContext		= null;
	
	/**
	 * Static, unlike the other sizes, because the static countPixels reads it.
	 */
	private static int				mScreenWidth 	= 0;
	private int					mScreenHeight	= 0;
	private int					mDisplayHeight	= 0;// 屏幕高度减去状态栏, 其实DisplayHeight=ScreenHeight-StatusBarHeight
	private int					mStatusBarHeight= 0;
	
	private String				mMacAddress = null;
	private String				mGuid = null;
	private String				mIMEI = null;
	private String				mVersionName = null;
	private String				mVersionCode = null;
	private String				mDisplayMetrics = null;
	
	private int					mDensityDpi = 0;
	private long				mMainThreadId = 0;
	
	private CommonTools()
	{
		
	}
	
	private CommonTools(Context context)
	{
		mAppContext = context.getApplicationContext();
		mDensityDpi = mAppContext.getResources().getDisplayMetrics().densityDpi;
		mMainThreadId = Thread.currentThread().getId();
	}
	
	public long getMainThreadId()
	{
		return mMainThreadId;
	}
	
	
	
	public void destroy()
	{
		
	}
	
	public Context getAppContext()
	{
		return mAppContext; 
	}
	
	
	
	public ContentResolver getContentResovler()
	{
		if(mAppContext == null)
		{
			return null;
		}
		
		if(mContentResolver == null)
		{
			mContentResolver = mAppContext.getContentResolver();
		}
		
		return mContentResolver;
	}


	
	
	public void setScreenParams(Activity activity)
	{
		mScreenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// When this top edge is 0, the height is read from the platform's internal dimension
		// resource instead; if that lookup fails the height stays 0.
		mStatusBarHeight = rect.top;
		if(mStatusBarHeight==0)
		{
			// 通过反射获取状态栏高度
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				mStatusBarHeight = activity.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		// For example, a 1920-pixel screen with a 60-pixel bar gives 1860.
		mDisplayHeight = mScreenHeight - mStatusBarHeight;
	}
	
	
	public  int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}
	
	
	public int getStatusBarHeight()
	{
		return mStatusBarHeight;
	}
	
	
	public int getDisplayHeight()
	{
		return mDisplayHeight;
	}
	
	
	public void setDisplayHeight(int height)
	{
		mDisplayHeight = height;
	}
	
	public void setStatusBarHeight(int height)
	{
		mStatusBarHeight = height;
	}
	
	
	public String getMacAddress()
	{
		if(mMacAddress != null)
		{
			return mMacAddress;
		}
		
		WifiManager wifiManager = (WifiManager)mAppContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A null result is not cached, so the next call asks WifiManager again.
		mMacAddress = wifiInfo.getMacAddress();
		
		return mMacAddress;
	}
	
	
	public String getIMEI()
	{
		if(mIMEI != null)
		{
			return mIMEI;
		}
		
		TelephonyManager tm = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		mIMEI = tm.getDeviceId();
		
		return mIMEI;
	}

	
	public String getUUID()
	{
		// A fresh random value on each call: 32 upper-case hex characters with the hyphens
		// removed.
		return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}

	
	public String getVersionCode()
	{
		if(mVersionCode != null)
		{
			return mVersionCode;
		}
		
		try
		{
			PackageManager packageManager = mAppContext.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(mAppContext.getPackageName(), 0);
			mVersionCode = String.valueOf(packInfo.versionCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		
		// Returns null if the package lookup failed, and that lookup is retried on the next call.
		return mVersionCode;
	}
	
	
	public String getVersionName()
	{
		if(mVersionName != null)
		{
			return mVersionName;
		}
		try
		{
			PackageManager packageManager = mAppContext.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(mAppContext.getPackageName(), 0);
			mVersionName = packInfo.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return mVersionName;
	}



	public boolean isApplicationInstalled(String appName)
	{
		PackageInfo packageInfo;
		try 
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed; the
			// catch maps that to false.
			packageInfo = mAppContext.getPackageManager().getPackageInfo(appName, 0);
 
		}
		catch (Exception e)
		{
			packageInfo = null;
			e.printStackTrace();
		}
		// 如果没有安装，返回false
		if(packageInfo == null) 
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	

	
	public String getDisplayMetrics()
	{
		if(mDisplayMetrics != null)
		{
			return mDisplayMetrics;
		}
		 
		DisplayMetrics displayMetrics = mAppContext.getResources().getDisplayMetrics();
		if(displayMetrics == null)
		{
			return "unknown";
		}
		
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		
		// Only positive sizes are cached, as "width*height" such as "1080*1920"; otherwise
		// "unknown" is returned and the lookup repeats next time.
		if( width > 0 && height > 0 )
		{
			mDisplayMetrics = new StringBuilder().append(width).append("*").append(height).toString();
			return mDisplayMetrics;
		}
		return "unknown";
	}
	
	
	public String getAndroidSystemVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	
	public String getPhoneModel()
	{
		return Build.MODEL;
	}
	

	
	
	

	/**
	 * 用于屏幕适配
	 */
	public static int countPixels(float pixels)//px
	{
		// Scales a length designed for a 640-pixel-wide layout to the current width, rounding to
		// nearest for non-negative input: at width 1080, 100 becomes 100*1080/640+0.5 = 169.25,
		// truncated to 169. Before setScreenParams runs, the width is 0 and every result is 0.
		return (int) (pixels*mScreenWidth/640f+0.5);
	}
	
	
	
	
}
