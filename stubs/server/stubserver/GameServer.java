// Plain stand-in for the game server (the real one cannot be had here): keeps one sample event from
// stubs/data/event.json in memory, answers the app's API calls over HTTP, serves the event files and
// relays chat, operator-call and combat messages over a WebSocket (combat: another team solved that
// waypoint, which leaves the list).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GameServer {

	// Fields the data file may leave out (parsed leniently, so keys need no quotes).
	private static final String EVENT_DEFAULTS = "{mainEvent:false,shouldLoadAllWP:false,evnotfallbild:'',chatsAllowed:false,"
			+ "chatsCanBeEdited:false,opCallsAllowed:false,galleryAllowed:false,offlineModeAvailable:false,"
			+ "downloadingOfflineDataAutomatically:false,branded:false,showQuestDetailHeader:false,showTaskNr:false,demo:false,"
			+ "gpsDisabled:false,pointsName:'',lat:0,lon:0,startTime:0,endTime:0,refreshMinutes:0,welcomeText:'',finishText:'',"
			+ "customInfo:'',customTasks:'',customMap:'',customHighScore:'',customTaskCheckIn:'',customTaskSolve:'',"
			+ "customTaskAAC:'',customTaskPass:'',customTaskName:''}";
	private static final String WAYPOINT_DEFAULTS = "{title:'',text:'',points:10,status:aktiv,checkInType:withGPS,"
			+ "checkInTimeStamp:0,answerTimeLimit:0,questId:0,descriptionSound:[],afterAnswer:'',arRemoteId:'',qrCode:'',"
			+ "password:'',hidden:false,inGame:true,lat:'47.3769000',lon:'8.5417000',checkInRadius:50,beaconId:0,pictures:[]}";
	private static final String QUEST_DEFAULTS = "{name:'',description:'',task:'',lsgType:text,descriptionSound:[],taskSound:[],"
			+ "afterAnswerRight:'',afterAnswerWrong:'',arSolutionId:'',votingType:MC,exactVotes:false,maxVotes:0,solutions:[],"
			+ "taskPictures:[]}";

	private final File dataDir = new File(System.getProperty("stubserver.data", "stubs/data"));
	private final int httpPort, socketPort;
	private final JsonObject event, team, user;
	private final Map<Integer, JsonObject> waypoints = new LinkedHashMap<>();
	private final Map<Integer, String> answers = new HashMap<>(); // server-only quest solutions by waypoint id
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private int galleryUploads;
	private HttpServer http;
	private ExecutorService pool;
	private ChatSocket socket;

	public GameServer(int httpPort, int socketPort) {
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		JsonObject data;
		try {
			data = JsonParser.parseString(Files.readString(new File(dataDir, "event.json").toPath())).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		event = fill(data.getAsJsonObject("event"), EVENT_DEFAULTS);
		team = data.getAsJsonObject("team");
		user = data.getAsJsonObject("user");
		for (JsonElement e : data.getAsJsonArray("waypoints")) {
			JsonObject w = fill(e.getAsJsonObject(), WAYPOINT_DEFAULTS);
			int id = w.get("waypointId").getAsInt();
			if (!w.has("wegpunktNummer")) w.addProperty("wegpunktNummer", id);
			if (!w.has("stationNummer")) w.addProperty("stationNummer", id);
			if (w.has("quest")) {
				JsonObject q = fill(w.getAsJsonObject("quest"), QUEST_DEFAULTS);
				if (!q.has("questId")) q.addProperty("questId", 100 + id);
				w.addProperty("questId", q.get("questId").getAsLong());
				JsonElement answer = q.remove("answer");
				answers.put(id, answer == null ? "" : answer.getAsString());
			}
			waypoints.put(id, w);
		}
	}

	private static JsonObject fill(JsonObject target, String defaults) {
		for (Map.Entry<String, JsonElement> d : JsonParser.parseString(defaults).getAsJsonObject().entrySet()) {
			if (!target.has(d.getKey())) target.add(d.getKey(), d.getValue());
		}
		return target;
	}

	public void start() {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
		socket = new ChatSocket(socketPort);
		socket.start();
		try {
			socket.started.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		try {
			if (socket != null) socket.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		return socket.getPort();
	}

	/** The live server state of a waypoint (null if unknown). */
	public synchronized JsonObject getWaypoint(int id) {
		return waypoints.get(id);
	}

	public synchronized JsonObject getEvent() {
		return event;
	}

	public synchronized int getGalleryUploads() {
		return galleryUploads;
	}

	// ---- HTTP

	private static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			if ("GET".equals(ex.getRequestMethod())) {
				serveFile(ex, path);
				return;
			}
			JsonObject reply;
			int status = 200;
			try {
				reply = api(path, readBody(ex));
			} catch (Fail f) {
				status = f.status;
				reply = new JsonObject();
				reply.addProperty("message", f.getMessage());
			}
			send(ex, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
	}

	private static JsonObject readBody(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (text.isBlank()) return new JsonObject();
		try {
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "Bad JSON body");
		}
	}

	private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		File file = parts.length == 2 && Arrays.asList("pictures", "raetsel", "coins").contains(parts[0])
				? new File(new File(dataDir, "files/" + parts[0]), parts[1]) : null;
		if (file == null || !file.isFile() || parts[1].startsWith(".")) {
			send(ex, 404, "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
		send(ex, 200, Files.readAllBytes(file.toPath()), type);
	}

	private synchronized JsonObject api(String path, JsonObject body) {
		long now = System.currentTimeMillis();
		if (!"login".equals(path) && !tokens.contains(str(body, "token"))) throw new Fail(401, "Not signed in");
		JsonObject r = new JsonObject();
		switch (path) {
			case "login":
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				r.addProperty("token", token);
				r.add("playerId", user.get("personId"));
				return r;
			case "event":
				return eventReply(now);
			case "event_by_qr":
				String qr = str(body, "qr");
				String code = event.get("qrCode").getAsString();
				if (qr.trim().equalsIgnoreCase(code) || qr.trim().equalsIgnoreCase("EV:" + code)) return eventReply(now);
				throw new Fail(404, "Unknown event code");
			case "waypoints":
				JsonArray list = new JsonArray();
				waypoints.values().forEach(w -> list.add(w.deepCopy()));
				r.add("waypoints", list);
				r.addProperty("serverTime", now);
				return r;
			case "checkin": {
				JsonObject w = waypoint(body);
				w.addProperty("checkInTimeStamp", now);
				w.addProperty("status", "aktiv");
				return waypointReply(w, now);
			}
			case "solve": {
				JsonObject w = waypoint(body);
				if ("aktiv".equals(w.get("status").getAsString())) {
					w.addProperty("status", isRight(w, body) ? "geloest" : "versemmelt");
				}
				return waypointReply(w, now);
			}
			case "pass": {
				JsonObject w = waypoint(body);
				w.addProperty("status", "geloest");
				return waypointReply(w, now);
			}
			case "team_info":
				int points = 0;
				for (JsonObject w : waypoints.values()) {
					if ("geloest".equals(w.get("status").getAsString())) points += w.get("points").getAsInt();
				}
				r.add("teamId", team.get("teamId"));
				r.add("teamName", team.get("teamName"));
				r.addProperty("points", points);
				r.add("rank", team.get("rank"));
				return r;
			case "user":
				return user.deepCopy();
			case "coins":
				r.add("coinsList", fileList("coins"));
				return r;
			case "branding_files":
				r.add("eventFiles", fileList("pictures"));
				return r;
			case "offline_files":
				JsonArray files = fileList("pictures");
				files.addAll(fileList("raetsel"));
				r.add("eventFiles", files);
				return r;
			case "gallery":
				r.addProperty("ok", true);
				r.addProperty("count", ++galleryUploads);
				return r;
			default:
				throw new Fail(404, "Unknown call: " + path);
		}
	}

	private JsonObject eventReply(long now) {
		JsonObject e = event.deepCopy();
		e.addProperty("serverTime", now);
		return e;
	}

	private JsonObject waypoint(JsonObject body) {
		int id;
		try {
			id = (int) Double.parseDouble(str(body, "waypointId"));
		} catch (NumberFormatException e) {
			id = -1;
		}
		JsonObject w = waypoints.get(id);
		if (w == null) throw new Fail(404, "Unknown waypoint");
		return w;
	}

	private static JsonObject waypointReply(JsonObject w, long now) {
		JsonObject r = new JsonObject();
		r.add("waypoint", w.deepCopy());
		r.addProperty("serverTime", now);
		return r;
	}

	private boolean isRight(JsonObject w, JsonObject body) {
		if (!w.has("quest") || !w.get("quest").isJsonObject()) return true;
		String answer = str(body, "answer");
		String expected = answers.getOrDefault(w.get("waypointId").getAsInt(), "");
		switch (w.getAsJsonObject("quest").get("lsgType").getAsString()) {
			case "foto":
			case "video":
				return !str(body, "file").isEmpty();
			case "voting":
				return !answer.isBlank();
			case "mc":
			case "open_mc":
				return answerSet(answer).equals(answerSet(expected));
			default:
				return answer.trim().equalsIgnoreCase(expected.trim());
		}
	}

	private static Set<String> answerSet(String answer) {
		Set<String> set = new HashSet<>();
		for (String part : answer.split(";")) {
			if (!part.isBlank()) set.add(part.trim().toLowerCase());
		}
		return set;
	}

	private JsonArray fileList(String folder) {
		String[] names = new File(dataDir, "files/" + folder).list((dir, name) -> !name.startsWith("."));
		JsonArray list = new JsonArray();
		if (names == null) return list;
		Arrays.sort(names);
		for (String name : names) {
			JsonObject f = new JsonObject();
			f.addProperty("path", folder + "/");
			f.addProperty("name", name);
			list.add(f);
		}
		return list;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	// ---- socket: login, then chat/opcall/combat messages go to every signed-in client of the same event

	private final class ChatSocket extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		ChatSocket(int port) {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) started.countDown(); // the server itself failed
		}

		@Override
		public void onMessage(WebSocket conn, String text) {
			JsonObject m;
			try {
				m = JsonParser.parseString(text).getAsJsonObject();
			} catch (RuntimeException e) {
				return;
			}
			String type = str(m, "type");
			String teamName = team.get("teamName").getAsString();
			if ("login".equals(type)) {
				boolean ok = tokens.contains(str(m, "token"));
				JsonObject r = new JsonObject();
				r.addProperty("type", "login");
				r.addProperty("ok", ok);
				if (ok) {
					r.addProperty("team", teamName);
					conn.setAttachment(str(m, "event"));
				}
				conn.send(r.toString());
			} else if (("chat".equals(type) || "opcall".equals(type) || "combat".equals(type)) && conn.getAttachment() != null) {
				if ("combat".equals(type)) synchronized (GameServer.this) { waypoints.remove(m.get("waypointId").getAsInt()); }
				m.addProperty("from", teamName);
				String eventId = conn.getAttachment();
				for (WebSocket other : getConnections()) {
					if (eventId.equals(other.getAttachment()) && other.isOpen()) other.send(m.toString());
				}
			}
		}
	}

	public static void main(String[] args) {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		server.start();
		System.out.println("Game server stand-in: http://127.0.0.1:" + server.getHttpPort() + "/  socket: ws://127.0.0.1:"
				+ server.getSocketPort() + "/");
	}
}
