/*
 * A plain stand-in, for tests and the example only, for the two servers the library talks to: the
 * device cloud (its HTTP device API and the TCP gateway that registers devices and sends them
 * commands) and the coffee shop API. It is not those servers: one HTTP server serves both APIs on the
 * port of the tp.ass.host setting, and every answer is computed from the request and its own state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CloudStandIn {
	private static final String DEVICE_API = "/coffee-ass/v2/deviceapi/device/";
	private static final String SHOP_API = "/coffee-ass/v1/shop/";
	private static final String[] UPGRADE_TYPES = {"firmware", "web", "config"};
	private static final String[][] CATALOGUE = {
			{"1", "Espresso", "12.0", "2026-11-02 08:30:00"},
			{"2", "Latte", "15.5", "2026-11-20 17:05:00"}};

	private final HttpServer http;
	private final ServerSocket gateway = new ServerSocket(0);
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final Map<String, JsonObject> devices = new ConcurrentHashMap<>(); // by deviceId
	private final Map<String, JsonObject> feeds = new ConcurrentHashMap<>(); // by feedId
	private final Map<String, List<String>> reports = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<JsonElement>> published = new ConcurrentHashMap<>();
	private final Map<String, Writer> links = new ConcurrentHashMap<>(); // feedId -> its TCP connection
	private final Map<Long, Boolean> orders = new ConcurrentHashMap<>(); // orderId -> refunded
	private final long[] releases = new long[UPGRADE_TYPES.length];
	private final AtomicLong ids = new AtomicLong(1000);

	private CloudStandIn() throws IOException {
		String host = System.getProperty("tp.ass.host");
		http = HttpServer.create(new InetSocketAddress(Integer.parseInt(host.substring(host.indexOf(':') + 1))), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		http.start();
		new Thread(this::acceptDevices, "standin-gateway").start();
	}

	public static CloudStandIn start() throws IOException {
		return new CloudStandIn();
	}

	public void stop() throws IOException {
		http.stop(0);
		gateway.close();
		for (Socket s : connections) {
			s.close();
		}
	}

	/** Sends a 1002 control with one stream to the device's connection; false when it has none. */
	public boolean pushControl(String feedId, String streamId, String value) throws IOException {
		JsonObject stream = new JsonObject();
		stream.addProperty("streamId", streamId);
		stream.addProperty("value", value);
		JsonArray streams = new JsonArray();
		streams.add(stream);
		JsonObject msg = new JsonObject();
		msg.addProperty("code", 1002);
		msg.addProperty("control", URLEncoder.encode(streams.toString(), "UTF-8"));
		return push(feedId, msg);
	}

	/** Makes ver the latest release of type (firmware, web or config). */
	public void release(String type, long ver) {
		releases[List.of(UPGRADE_TYPES).indexOf(type)] = ver;
	}

	/** What the device did, in order: "activate", "heartbeat", "datapoint" or "warndata", then its body. */
	public List<String> reported(String feedId) {
		return reports.getOrDefault(feedId, Collections.emptyList());
	}

	private void report(String feedId, String what) {
		reports.computeIfAbsent(feedId, k -> Collections.synchronizedList(new ArrayList<>())).add(what);
	}

	private void serve(HttpExchange ex) throws IOException {
		String key = ex.getRequestHeaders().getFirst("TP_KEY");
		JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JsonObject rsp;
		try {
			rsp = answer(ex.getRequestURI().getPath(), key == null ? "" : key, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
		} catch (Exception e) {
			rsp = error(400, "bad request: " + e);
		}
		byte[] out = rsp.toString().getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject answer(String path, String key, JsonObject body) throws Exception {
		if (path.startsWith(DEVICE_API + "did/")) {
			if (key.isBlank()) {
				return error(401, "TP_KEY is required");
			}
			return ok("device", devices.get(path.substring(DEVICE_API.length() + 4)));
		}
		switch (path) {
		case DEVICE_API + "activate":
			return activate(key, body);
		case DEVICE_API + "datapoint/subscribe":
			if (feeds.values().stream().noneMatch(d -> d.get("accessKey").getAsString().equals(key))) {
				return error(403, "unknown accessKey");
			}
			JsonElement value = queue(body.get("feedId").getAsString(), body.get("streamId").getAsString()).poll(3, TimeUnit.SECONDS);
			if (value == null) {
				return error(404, "no datapoint was published");
			}
			JsonObject datapoint = new JsonObject();
			datapoint.add("streamId", body.get("streamId"));
			datapoint.add("value", value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
					? new JsonPrimitive(URLEncoder.encode(value.getAsString(), "UTF-8")) : value);
			return ok("datapoint", datapoint);
		case DEVICE_API + "upgrade/check":
			String feedId = body.get("feedId").getAsString();
			if (!isAccessKey(feedId, key)) {
				return error(403, "wrong accessKey");
			}
			JsonArray vers = body.getAsJsonArray("vers");
			for (int i = 0; i < UPGRADE_TYPES.length; i++) {
				if (releases[i] > vers.get(i).getAsLong()) {
					JsonObject upgrade = new JsonObject();
					upgrade.addProperty("type", UPGRADE_TYPES[i]);
					upgrade.addProperty("ver", releases[i]);
					JsonObject msg = new JsonObject();
					msg.addProperty("code", 1010);
					msg.add("control", upgrade);
					push(feedId, msg);
				}
			}
			return error(0, "ok");
		case SHOP_API + "device/goods":
			if (!feeds.containsKey(body.get("feedId").getAsString())) {
				return error(404, "unknown device");
			}
			JsonArray goods = new JsonArray();
			for (String[] g : CATALOGUE) {
				JsonObject item = new JsonObject();
				item.addProperty("goodsId", Long.parseLong(g[0]));
				item.addProperty("goodsName", g[1]);
				item.addProperty("price", Double.parseDouble(g[2]));
				item.addProperty("updateTime", g[3]);
				goods.add(item);
			}
			return ok("goods", goods);
		case SHOP_API + "makeorder":
			long goodsId = body.get("goodsId").getAsLong();
			if (List.of(CATALOGUE).stream().noneMatch(g -> Long.parseLong(g[0]) == goodsId)) {
				return error(404, "unknown goods");
			}
			long orderId = ids.incrementAndGet();
			orders.put(orderId, false);
			return ok("orderId", new JsonPrimitive(orderId));
		case SHOP_API + "refund/apply":
			return orders.replace(body.get("orderId").getAsLong(), false, true) ? error(0, "ok") : error(404, "no such order to refund");
		}
		String[] feedAndAction = path.substring(DEVICE_API.length()).split("/", 2);
		if (!isAccessKey(feedAndAction[0], key)) {
			return error(403, "wrong accessKey");
		}
		switch (feedAndAction[1]) {
		case "datapoint":
		case "warndata":
			report(feedAndAction[0], feedAndAction[1] + " " + body);
			return error(0, "ok");
		case "datapoint/publish":
			queue(feedAndAction[0], body.get("streamId").getAsString()).add(body.get("value"));
			return error(0, "ok");
		}
		return error(404, "unknown path " + path);
	}

	private JsonObject activate(String key, JsonObject body) {
		if (key.isBlank() || !body.has("deviceId")) {
			return error(401, "TP_KEY and deviceId are required");
		}
		JsonObject device = new JsonObject();
		device.add("deviceId", body.get("deviceId"));
		device.addProperty("feedId", String.valueOf(ids.incrementAndGet()));
		device.addProperty("accessKey", UUID.randomUUID().toString().replace("-", ""));
		device.addProperty("tcpPort", String.valueOf(gateway.getLocalPort()));
		device.addProperty("wanIp", "127.0.0.1");
		devices.put(body.get("deviceId").getAsString(), device);
		feeds.put(device.get("feedId").getAsString(), device);
		report(device.get("feedId").getAsString(), "activate " + body);
		JsonObject rsp = ok("feedId", device.get("feedId"));
		rsp.add("accessKey", device.get("accessKey"));
		rsp.addProperty("serverIp", "127.0.0.1");
		rsp.addProperty("serverPort", gateway.getLocalPort());
		return rsp;
	}

	private boolean isAccessKey(String feedId, String key) {
		JsonObject device = feeds.get(feedId);
		return device != null && device.get("accessKey").getAsString().equals(key);
	}

	private BlockingQueue<JsonElement> queue(String feedId, String streamId) {
		return published.computeIfAbsent(feedId + "/" + streamId, k -> new LinkedBlockingQueue<>());
	}

	private static JsonObject error(int errcode, String errmsg) {
		JsonObject rsp = new JsonObject();
		rsp.addProperty("errcode", errcode);
		rsp.addProperty("errmsg", errmsg);
		return rsp;
	}

	/** errcode 0 with one more member. */
	private static JsonObject ok(String name, JsonElement value) {
		JsonObject rsp = error(0, "ok");
		rsp.add(name, value);
		return rsp;
	}

	private boolean push(String feedId, JsonObject msg) throws IOException {
		Writer link = links.get(feedId);
		if (link == null) {
			return false;
		}
		synchronized (link) {
			link.write(msg + "\r\n");
			link.flush();
		}
		return true;
	}

	private void acceptDevices() {
		while (!gateway.isClosed()) {
			try {
				Socket socket = gateway.accept();
				connections.add(socket);
				new Thread(() -> talk(socket), "standin-link").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Registers the device (code 1000), then binds the link to the feed of each heartbeat whose accessKey matches. */
	private void talk(Socket socket) {
		try {
			Writer link = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			link.write("{\"code\":1000,\"errcode\":0}\r\n");
			link.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
				String feedId = msg.has("feedId") ? msg.get("feedId").getAsString() : "";
				if (msg.get("code").getAsInt() == 101 && msg.has("accessKey") && isAccessKey(feedId, msg.get("accessKey").getAsString())) {
					links.put(feedId, link);
					report(feedId, "heartbeat");
				}
			}
		} catch (IOException e) {
			// the device or stop() closed the link
		}
	}
}
