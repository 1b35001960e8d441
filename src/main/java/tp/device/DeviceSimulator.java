/*
 * Simulates a networked device against the TP service. query() fetches the device record by a
 * locally derived id and falls back to activate() when none exists. Either one fills the shared
 * device object with feedId, accessKey, server address and TCP port. Later HTTP calls (report,
 * warn, publish, subscribe, upgrade check) authenticate with that accessKey, each on a new thread.
 * startup() opens a TCP connection to the stored address and dispatches pushed JSON messages.
 * Results flow back through DeviceEvent callbacks, handler toasts, and DeviceSubscribeInterface
 * when the interface object implements it.
 */
package tp.device;

import android.content.Context;
import android.util.Log;

import com.clib.HttpClientUtil;
import com.clib.net.TCPClient;
import com.clib.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tp.ass.device.po.Device;
import tp.ass.device.web.request.DeviceActivateReq;
import tp.ass.device.web.request.v2.PublishDatapointReq;
import tp.ass.device.web.request.v2.ReportDatapointReq;
import tp.ass.device.web.request.v2.ReportWarnDatapointReq;
import tp.ass.device.web.request.v2.SubscribeDatapointReq;
import tp.ass.device.web.response.ActivateDeviceRsp;
import tp.ass.device.web.response.QueryDeviceRsp;
import tp.ass.device.web.response.SubscribeDatapointRsp;
import tp.ass.device.web.response.TPResponse;
import tp.device.util.DeviceUtil;
import tp.dms.parse.po.UpgradeRsp;
import tp.dss.po.request.UpgradeCheckReq;
import tp.manage.device.po.DeviceAttach;

public class DeviceSimulator {
	private Context context;
	private DeviceEvent deviceDataEvent;
	private DeviceInterface deviceInterface;
	private Device device = new Device();
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared between the TCP receive callback, the heartbeat thread and shutdown(). It both guards
	 * against starting a second heartbeat thread and stops the running one.
	 */
	volatile boolean heartbeat_flag = false;
	private String TAG = DeviceSimulator.class.getSimpleName();
	private Map<String, String> timerMap = new HashMap<String, String>();
	private String deviceName;//设备名称标识
	/**
	 * Only when this equals VER_2 are control messages parsed into CtrlStream lists. Otherwise the
	 * decoded control string is just logged.
	 */
	private int version=TpDeviceConstants.DEFAULT_VERSIOIN;
	/**
	 * Each subscription loop captures the instance current when it starts. stopSubscribe() clears
	 * that instance, and the next subscribe replaces a cleared one with a fresh true flag, so old
	 * loops stay stopped while the new one runs.
	 */
	private volatile AtomicBoolean subscribeFlag = new AtomicBoolean(true);
	public DeviceSimulator(Context context, DeviceEvent deviceDataEvent, DeviceInterface deviceInterface, String deviceName) {
		this.deviceDataEvent = deviceDataEvent;
		this.deviceName = deviceName;
		this.deviceInterface = deviceInterface;
		this.context = context;
	}
	/**
	 * The caller's text should end with a label such as "feedId:", since the feedId is appended
	 * directly after it.
	 */
	private void log(String log) {
		Log.i(TAG, log + this.device.getFeedId() + ",deviceId:" + device.getDeviceId() + ",serverIp:" + device.getWanIp() + ",serverPort:" + device.getTcpPort());
	}

	//查询设备
	public void query() {
		// Computed on the calling thread before the request thread starts. activate() later reuses
		// this id without recomputing it.
		this.device.setDeviceId(DeviceUtil.getDeviceId(this.context, deviceInterface.getProductSecret()));

		new Thread(new Runnable() {
			@Override
			public void run() {
				String webPath = TpDeviceConstants.getQueryDevicePath(device
						.getDeviceId());
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(TpDeviceConstants.HEADER_TP_KEY, deviceInterface.getProductSecret());
				try {
					// Authenticates with the product secret, not an accessKey, because the device
					// has none yet. No request body is sent, since the device id is carried in the
					// path.
					String body = HttpClientUtil.httpPostUTF8Content(webPath,
							headers, null);
					// 响应中含有accessKey, 只记录长度
					Log.i(TAG, "body: " + (body != null ? body.length() : 0) + " chars");
					if(body != null && body.length() > 0){
						QueryDeviceRsp rsp = new Gson().fromJson(body, QueryDeviceRsp.class);
						// A non-success errcode, an empty body or a network exception leaves the
						// device unloaded. Nothing is retried, and neither onLoad nor activation
						// happens.
						if(rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS){
							Device dvi = rsp.getDevice();
							// Copies the four connection fields into this simulator's own device
							// object, then publishes it. The LOAD_DEVICE_SUCCESS message goes out
							// before onLoad, and both run on this worker thread's side. A
							// successful reply without a device triggers activation on another new
							// thread.
							if(dvi != null){
								device.setFeedId(dvi.getFeedId());
								device.setAccessKey(dvi.getAccessKey());
								device.setTcpPort(dvi.getTcpPort());
								device.setWanIp(dvi.getWanIp());
								deviceInterface.setDevice(device);
								log("query device ,feedId:");
								deviceInterface.getHandler().sendEmptyMessage(DeviceInterface.LOAD_DEVICE_SUCCESS);
								deviceDataEvent.onLoad();
							}else{
								//查找不到设备则执行激活操作
								activate();
							}
						}
					}
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	//激活设备
	private void activate() {
		// Posts the locally derived device id, plus the attach info when the interface provides
		// it, again authenticated by the product secret.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String webPath = TpDeviceConstants.getDeviceActivatePath();
				DeviceActivateReq req = new DeviceActivateReq();
				req.setDeviceId(device.getDeviceId());
				DeviceAttach da = deviceInterface.getDeviceAttach();
				if(da != null){
					// The attach record's name is set to the device id, not to the deviceName
					// field of this simulator.
					da.setDeviceName(device.getDeviceId());	
					req.setDeviceAttach(da);
				}
				Map<String, String> headers = new HashMap<String, String>();
				headers.put(TpDeviceConstants.HEADER_TP_KEY, deviceInterface.getProductSecret());
				try {
					String reqString = new Gson().toJson(req);
					String body = HttpClientUtil.httpPostUTF8Content(webPath,
							headers, reqString);
					if(body != null && body.length() > 0){
						ActivateDeviceRsp rsp = new Gson().fromJson(body, ActivateDeviceRsp.class);
						if(rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS){
							device.setFeedId(rsp.getFeedId());
							device.setAccessKey(rsp.getAccessKey());
							// Activation returns the port as a number, and it is stored as a
							// string. startup() later parses it back with Integer.parseInt.
							device.setTcpPort(String.valueOf(rsp.getServerPort()));
							device.setWanIp(rsp.getServerIp());
							deviceInterface.setDevice(device);
							log("activate device ,feedId:");
							// Unlike query(), success here calls only onLoad, and no
							// LOAD_DEVICE_SUCCESS message is sent to the handler.
							deviceDataEvent.onLoad();
						}
					}
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	//检查升级
	public void checkUpgrade(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Long> vers = deviceInterface.getVers();
				// At least three entries are needed. The upgrade handler in startup() writes
				// indices 0, 1 and 2 (firmware, web, config).
				if(vers != null && vers.size() >= 3){
					String path = TpDeviceConstants.getDeviceUpgradeCheckPath();
					UpgradeCheckReq req = new UpgradeCheckReq();
					req.setFeedId(device.getFeedId());
					req.setVers(vers);
					Map<String, String> headers = new HashMap<String, String>();
					// Needs the accessKey from query()/activate(). Before that it is whatever the
					// fresh Device holds.
					headers.put(TpDeviceConstants.HEADER_TP_KEY, device.getAccessKey());
					try {
						String reqString = new Gson().toJson(req);
						String body = HttpClientUtil.httpPostUTF8Content(path,
								headers, reqString);
						if(body != null && body.length() > 0){
							ActivateDeviceRsp rsp = new Gson().fromJson(body, ActivateDeviceRsp.class);
							if(rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS){
								deviceInterface.getHandler().showMsg("检查更新...");
							}
						}
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
					}catch (ConnectTimeoutException e) {
						e.printStackTrace();
					}catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public void reportWarnDatapoint(final List<ReportWarnDatapointReq.Datapoint> datapoints){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A blank feedId means query()/activate() has not yet succeeded, so nothing is
				// sent and only a log line records it. The same guard protects report, publish and
				// subscribe.
				if(device != null && !StringUtil.isBlank(device.getFeedId())){
					String webPath = TpDeviceConstants.getWarnDatapointPath(device.getFeedId());
					ReportWarnDatapointReq req = new ReportWarnDatapointReq();
					req.setDatapoints(datapoints);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(TpDeviceConstants.HEADER_TP_KEY, device.getAccessKey());
					try {
						String reqString = new Gson().toJson(req);
						String body = HttpClientUtil.httpPostUTF8Content(webPath,
								headers, reqString);
						if (body != null && body.length() > 0) {
							TPResponse rsp = new Gson().fromJson(body, TPResponse.class);
							if(rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS){
								deviceInterface.getHandler().showMsg("告警数据上报成功!");
							}
						}
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
					}catch (ConnectTimeoutException e) {
						e.printStackTrace();
					}catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}else{
					Log.i(TAG, " device is null ....");
				}
			}
		}).start();
	}
	
	/**
	 * 上报数据
	 */
	public void reportDatapoint(final List<ReportDatapointReq.Stream> streams){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(device != null && !StringUtil.isBlank(device.getFeedId())){
					String webPath = TpDeviceConstants.getReportDatapointPath(device.getFeedId());
					ReportDatapointReq req = new ReportDatapointReq();
					req.setFeedId(device.getFeedId());
					req.setStreams(streams);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(TpDeviceConstants.HEADER_TP_KEY, device.getAccessKey());
					try {
						String reqString = new Gson().toJson(req);
						String body = HttpClientUtil.httpPostUTF8Content(webPath,
								headers, reqString);
						if (body != null && body.length() > 0) {
							TPResponse rsp = new Gson().fromJson(body, TPResponse.class);
							// Every parsed response goes to onReportData, whatever its errcode.
							// Only the caller's callback judges success here, and no toast is
							// shown.
							deviceDataEvent.onReportData(rsp);
							rsp.getErrcode();
						}
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
					}catch (ConnectTimeoutException e) {
						e.printStackTrace();
					}catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}else{
					Log.i(TAG, " device is null ....");
				}
			}
		}).start();
	}
	
	public void publishDatapoint(final PublishDatapointReq req){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(device != null && !StringUtil.isBlank(device.getFeedId())){
					String webPath = TpDeviceConstants.getPublishDatapointPath(device.getFeedId());
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(TpDeviceConstants.HEADER_TP_KEY, device.getAccessKey());
					try {
						String reqString = new Gson().toJson(req);
						String body = HttpClientUtil.httpPostUTF8Content(webPath,
								headers, reqString);
						if (body != null && body.length() > 0) {
							TPResponse rsp = new Gson().fromJson(body, TPResponse.class);
							if(rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS){
								deviceInterface.getHandler().showMsg("发布消息成功...");
							}
						}
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
					}catch (ConnectTimeoutException e) {
						e.printStackTrace();
					}catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}else{
					Log.i(TAG, " device is null ....");
				}
			}
			
		}).start();
	}
	
	public void subscribeDatapoint(final SubscribeDatapointReq req){
		// Example: subscribe uses flag1, then stopSubscribe() sets flag1 false, so the next
		// subscribe creates flag2. Two subscribes without a stop share one flag, and one
		// stopSubscribe() ends both loops.
		if(!subscribeFlag.get()){
			subscribeFlag = new AtomicBoolean(true);
		}
		// Captured as a local so this loop keeps watching its own flag even after the field is
		// replaced.
		final AtomicBoolean flag = subscribeFlag;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (device != null && !StringUtil.isBlank(device.getFeedId())) {
					// Re-posts the same request each pass with no pause. The flag is only checked
					// between requests, so a stop takes effect after the current reply or
					// exception.
					while(flag.get()){
						String webPath = TpDeviceConstants.getSubscribeDatapointPath();
						Map<String, String> headers = new HashMap<String, String>();
						headers.put(TpDeviceConstants.HEADER_TP_KEY, device.getAccessKey());
						try {
							String reqString = new Gson().toJson(req);
							String body = HttpClientUtil.httpPostUTF8Content(webPath, headers,
									reqString);
							if (body != null && body.length() > 0) {
								SubscribeDatapointRsp rsp = new Gson().fromJson(body, SubscribeDatapointRsp.class);
								if (rsp.getErrcode() == TpDeviceConstants.RSP_SUCCESS) {
									SubscribeDatapointRsp.Datapoint dp = rsp.getDatapoint();
									if(deviceInterface instanceof DeviceSubscribeInterface){
										DeviceSubscribeInterface deviceSubscribeInterface = (DeviceSubscribeInterface) deviceInterface;
										// String values arrive URL-encoded and are decoded as
										// UTF-8 before delivery. Non-string values pass through as
										// parsed. Replies are dropped when the interface is not a
										// DeviceSubscribeInterface.
										if(dp.value != null && dp.value instanceof String){
											try {
												dp.value = URLDecoder.decode((String) dp.value, "UTF-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
										deviceSubscribeInterface.onSubscribe(dp);
									}
								}
							}
						} catch (HttpHostConnectException e) {
							e.printStackTrace();
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.i(TAG, " device is null ....");
				}
			}
			
		}).start();
	}
	
	public void startup() {
		// 启动通讯
		final TCPClient client = new TCPClient();
		String ip = "";
		// Address priority is vip, then wanIp, then lanIp, taking the first non-blank. Example:
		// blank vip with a set wanIp connects to wanIp, and lanIp is used only when both are
		// blank.
		if(StringUtil.isBlank(device.getVip())){
			if(!StringUtil.isBlank(device.getWanIp())){
				ip = device.getWanIp();
			}else{
				ip = device.getLanIp();
			}
		}else{
			ip = device.getVip();
		}
		Log.i(TAG, deviceName + ":" + " ip:" + ip + ",port:" + device.getTcpPort());
		// Requires a loaded device. A null or non-numeric tcpPort makes parseInt throw
		// NumberFormatException before any connection is attempted.
		client.setParameters(ip, Integer.parseInt(device.getTcpPort()));
		client.setListener(new TCPClient.TCPClientListener() {
			@Override
			public void onConnect(boolean success) {
				Log.i(TAG, "onConnect:" + success);
			}

			@Override
			public void onReceive(byte[] buffer, int length) {// 解析消息
				// Bytes are decoded with the platform default charset, and each callback buffer is
				// treated as one complete JSON object whose integer "code" selects the branch.
				String str = new String(buffer, 0, length);
				if (str != null) {
					str = str.trim();
					Log.i(TAG, str);
					JsonParser jp = new JsonParser();
					JsonElement jele = jp.parse(str);
					JsonObject jo = jele.getAsJsonObject();
					// Codes handled: 1000 registration result, 1001 report result, 1002 control
					// command, 1010 upgrade command. Any other code is ignored.
					int code = jo.get("code").getAsInt();
					
					if(code == 1001){//数据上报结果
						int errcode = jo.get("errcode").getAsInt();
					}else if (code == 1002) {//控制指令
						String control = jo.get("control").getAsString();

						// 透传控制指令
						try {
							// The control string is URL-encoded JSON. For VER_2 it is a JSON array
							// of {streamId, value} objects.
							control = URLDecoder.decode(control, "utf-8");
							Log.i(TAG, deviceName + " control:" + control);
							if(version == TpDeviceConstants.VER_2){
									JSONArray array = new JSONArray(control);
									List<DeviceEvent.CtrlStream> streams = new ArrayList<DeviceEvent.CtrlStream>();
									if(array != null){
										for(int i = 0; i < array.length(); i++){
											JSONObject jobj = array.getJSONObject(i);
											String streamId = jobj.optString("streamId");
											// optString yields an empty string for a missing key,
											// so incomplete entries still become CtrlStreams
											// rather than failing.
											String value = jobj.optString("value");
											DeviceEvent.CtrlStream stream = new DeviceEvent.CtrlStream(streamId,value);
											streams.add(stream);
										}
									}
									if(deviceDataEvent != null){
										deviceDataEvent.onControl(streams);
									}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if(code == 1000){//设备注册结果
						int errcode = jo.get("errcode").getAsInt();
						// Only the first successful registration starts a heartbeat thread while
						// one is running. A later success after the flag dropped to false starts a
						// new one.
						if(errcode == TpDeviceConstants.RSP_SUCCESS && !heartbeat_flag){
							heartbeat_flag = true;
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									while(heartbeat_flag){
										//发送心跳
										boolean flag = client.send("{\"code\": 101,\"feedId\": \"" + device.getFeedId() +"\",\"accessKey\": \"" + device.getAccessKey() + "\"}\r\n");
										if(!flag){
											heartbeat_flag = false;
										}else{
											//心跳间隔1分钟
											int count = 60;
											// Sleeps in sixty one-second steps, checking the flag
											// each second, so shutdown() takes effect within about
											// one second instead of a full minute.
											for(int i = 0;i < count; i ++){
												try {
													Thread.sleep(1000);
													if(!heartbeat_flag){
														break;
													}
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										}
									}
									Log.i(TAG, TAG + "   shutdown ....");
								}
							});
							// Named after the device id so each simulator's heartbeat thread can
							// be told apart.
							thread.setName("Simulator-" + device.getDeviceId() + "-send");
							thread.start();
						}
					} else if(code == 1010){//接受到升级指令
						UpgradeRsp rsp = new Gson().fromJson(str, UpgradeRsp.class);
						UpgradeRsp.Upgrade upgrade = rsp.getControl();
						List<Long> vers = deviceInterface.getVers();
						// Each type waits two seconds, blocking this receive callback, then stores
						// upgrade.ver at its slot: 0 firmware, 1 web, 2 config. Example: a "web"
						// upgrade with ver 5 sets index 1 to 5. The list needs at least three
						// entries.
						if(vers != null){
							if(upgrade.type.equals("firmware")){
								deviceInterface.getHandler().showMsg("开始下载固件升级包...");
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								deviceInterface.getHandler().showMsg("固件升级包下载完毕");
								// Writes straight into the list returned by getVers(), so the
								// change is visible to the interface only if that method returns
								// its own list.
								vers.set(0, upgrade.ver);
							}else if(upgrade.type.equals("web")){
								deviceInterface.getHandler().showMsg("开始下载web资源升级包...");
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								deviceInterface.getHandler().showMsg("web资源升级包下载完毕");
								vers.set(1, upgrade.ver);
							}else if(upgrade.type.equals("config")){
								deviceInterface.getHandler().showMsg("开始下载配置文件升级包...");
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								deviceInterface.getHandler().showMsg("配置文件升级包下载完毕");
								vers.set(2, upgrade.ver);
							}
						}
						// Sent for every 1010 message, even when vers is null or the type matches
						// none of the three.
						deviceInterface.getHandler().sendEmptyMessage(DeviceInterface.DOWNLOAD_UPGRADE_RESOURCE_SUCCESS);
					}
				}
			}
		});
		client.open();
	}

	public void stopSubscribe(){
		// Stops only the loops that share the current flag, after their in-flight request returns.
		subscribeFlag.set(false);
	}
	
	/**
	 * 停止心跳
	 * 
	 */
	public void shutdown() {
		// Only stops the heartbeat loop. The TCP client opened by startup() is not closed here.
		heartbeat_flag = false;
	}

	/**
	 * Callbacks run on the worker or TCP callback threads, never on the handler's thread, so UI
	 * work must be posted through the handler.
	 */
	public interface DeviceEvent {
		public void onLoad();
		public void onControl(List<CtrlStream> streams);
		public void onReportData(TPResponse response);
		/**
		 * Holds one decoded control entry. Either field may be an empty string when the incoming
		 * JSON lacked that key.
		 */
		class CtrlStream{
			public CtrlStream(String streamId, String value) {
				this.streamId = streamId;
				this.value = value;
			}
			public String streamId;
			public String value;
		}

	}
}
