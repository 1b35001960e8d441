/*
 * Coffee-machine implementation of the device interface. The constructor creates a DeviceSimulator
 * around the event object it is given, gives that object a back-reference to this adapter, and
 * then starts a query on a background thread. The Device record stays null until setDevice is
 * called.
 */
package tp.device.coffee.adapter;

import android.content.Context;

import java.util.List;

import tp.ass.device.po.Device;
import tp.device.DeviceInterface;
import tp.device.DeviceSimulator;
import tp.device.coffee.event.CoffeeDeviceEvent;
import tp.manage.device.po.DeviceAttach;

public class CoffeeDeviceInterfaceAdapter implements DeviceInterface
{
	private DeviceSimulator simu;
	private Device device;
	private Context ctx;
	private CoffeeDeviceInterfaceAdapter me=this;
	private DeviceInterface.MyHandler myHandler;
	private CoffeeDeviceEvent coffeeDeviceEventAdapter;
	
	public CoffeeDeviceInterfaceAdapter(Context ctx,MyHandler myHandler,CoffeeDeviceEvent coffeeDeviceEventAdapter)
	{
		this.ctx=ctx;
		this.myHandler=myHandler;
		this.coffeeDeviceEventAdapter=coffeeDeviceEventAdapter;
		simu=new DeviceSimulator(ctx,this.coffeeDeviceEventAdapter, me, getDeviceName());
		// The event object dereferences this back-reference in onLoad, so it is wired before
		// startup begins the query.
		this.coffeeDeviceEventAdapter.setDeviceInterfaceAdapter(me);
		startup();
	}
	
	public DeviceSimulator getSimulator()
	{
		return simu;
	}
	
	public void startup()
	{  
		// Runs off the calling thread, so the constructor returns before the query finishes.
		new Thread(new Runnable()
		{ 
			@Override
			public void run() 
			{
				simu.query();
			}
		}).start();
	}
	
	public String getProductSecret() 
	{
		return "PRODUCT_SECRET_PLACEHOLDER";
	}

	public Device getDevice()
	{
		return device;
	}

	public void setDevice(Device device)
	{
		this.device=device;
	}
	
	@Override
	public String getDeviceName()
	{
		return "coffee";
	}

	@Override
	public DeviceAttach getDeviceAttach()
	{
		DeviceAttach deviceAttach= new DeviceAttach();
		deviceAttach.setCompCode("WSD");
		return deviceAttach;
	}

	@Override
	public List<Long> getVers()
	{
		return null;
	}

	@Override
	public MyHandler getHandler()
	{
		return this.myHandler;
	}
}
