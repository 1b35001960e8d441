/*
 * Base handler for coffee-machine events: onControl walks each control stream, sends "@notify"
 * values to a parser and "@transp_transfer" values to the subclass, and ignores every other stream
 * id. Subclasses supply the transfer and payment callbacks, and setDeviceInterfaceAdapter must be
 * called before onLoad runs.
 */
package tp.device.coffee.event;

import java.util.List;

import tp.ass.device.web.response.TPResponse;
import tp.device.DeviceSimulator;
import tp.device.coffee.adapter.CoffeeDeviceInterfaceAdapter;

public abstract class CoffeeDeviceEvent implements DeviceSimulator.DeviceEvent
{
	private CoffeeDeviceInterfaceAdapter deviceInterface;
	
	public void setDeviceInterfaceAdapter(CoffeeDeviceInterfaceAdapter deviceInterface)
	{
		this.deviceInterface=deviceInterface;
	}
	
	
	@Override
	public void onLoad()
	{
		deviceInterface.getSimulator().startup();
	}
	
	@Override
	public void onControl(List<CtrlStream> ctrlStreams)
	{
		for(CtrlStream ctrlStream:ctrlStreams)
		{
			if("@notify".equals(ctrlStream.streamId))
			{
				onReceiveNotify(ctrlStream.value);
			}
			else if("@transp_transfer".equals(ctrlStream.streamId))
			{
				onReceiveTranspTransfer(ctrlStream.value);
			}
		}
	}

	//value的内容：	 pay_0_1234567890		[消息类型(pay支付消息)_支付结果状态(1成功，-1失败)_订单id]
	private void onReceiveNotify(String value)
	{
		if(value!=null&&value.length()>0)
		{
			//value的内容：	 pay_0_1234567890		[消息类型(pay支付消息)_支付结果状态(1成功，-1失败)_订单id]
			String[] values=value.split("_");
			// Only the first three parts count: "pay_1_1234567890" becomes
			// onPaySuccess(1234567890), "pay_-1_…" becomes onPayFail, and any other status such as
			// 0 is ignored.
			if(values.length>=3)
			{
				if(values[0].equals("pay")) //支付通知（成功或失败）
				{
					// Parsed before the status is checked, so a non-numeric id throws
					// NumberFormatException out of onControl even when the status matches neither
					// branch.
					Long orderId=Long.parseLong(values[2]);
					if(values[1].equals("1")) //支付成功
					{
						this.onPaySuccess(orderId);
					}
					else if(values[1].equals("-1")) //支付失败
					{
						this.onPayFail(orderId);
					}
				}
			}
		}
	}
	
	public abstract void onReceiveTranspTransfer(String value);
	public abstract void onPaySuccess(Long orderId);
	public abstract void onPayFail(Long orderId);

	@Override
	public void onReportData(TPResponse tpResponse)
	{}
}
