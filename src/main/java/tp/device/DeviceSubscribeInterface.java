package tp.device;

import tp.ass.device.web.response.SubscribeDatapointRsp;

/**
 * Implemented by the library's caller to receive what DeviceSimulator.subscribeDatapoint fetches.
 */
public interface DeviceSubscribeInterface extends DeviceInterface {
	public void onSubscribe(SubscribeDatapointRsp.Datapoint datapoint);
}
