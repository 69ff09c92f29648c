package com.caltelin.tabgame.websockets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.preferences.WSClientQueuePreference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's socket: signs in with token and event, hands incoming JSON messages to the listeners
 * on the main thread and counts unread chat and operator-call messages. Messages that cannot be
 * sent wait in WSClientQueuePreference until the next sign-in.
 */
public class WebSocketMaster {

	public interface SocketMessageListener {
		void onTextMessage(JSONObject message);
	}

	private static final String LOG_TAG = WebSocketMaster.class.getSimpleName();
	private static WebSocketMaster instance;

	private final List<SocketMessageListener> listeners = new CopyOnWriteArrayList<>();
	private WebSocketClient client;
	private volatile boolean loggedIn;
	private String token;
	private int eventId;
	private volatile String myTeam = "";
	private int unreadCount;
	private int missedOpcalls;

	public static synchronized WebSocketMaster getInstance() {
		if (instance == null) {
			instance = new WebSocketMaster();
		}
		return instance;
	}

	/** Connects to the socket URL and signs in; does nothing without token or event, or when already signed in so. */
	public synchronized void login(String token, Integer eventId, boolean hasEvent) {
		if (token == null || token.isEmpty() || !hasEvent) {
			return;
		}
		int event = eventId == null ? 0 : eventId;
		if (client != null && client.isOpen() && token.equals(this.token) && event == this.eventId) {
			return;
		}
		close();
		this.token = token;
		this.eventId = event;
		try {
			client = new Client(new URI(SettingsPreference.getSocketUrl()));
			client.connect();
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	public synchronized void close() {
		loggedIn = false;
		if (client != null) {
			client.close();
			client = null;
		}
	}

	/** Sends the message now when signed in, else keeps it for the next sign-in. */
	public synchronized void send(String message) {
		if (loggedIn && client != null && client.isOpen()) {
			client.send(message);
		} else {
			WSClientQueuePreference.getInstance().add(getContext(), message);
		}
	}

	public void registerListener(SocketMessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(SocketMessageListener listener) {
		listeners.remove(listener);
	}

	/** The team name from the sign-in reply ("" before it). */
	public String getMyTeam() {
		return myTeam;
	}

	/** Chat and operator-call messages since the chat screen was last opened. */
	public int getUnreadCount() {
		return unreadCount;
	}

	public void resetUnread() {
		unreadCount = 0;
	}

	/** Operator calls since the operator-call screen was last opened. */
	public int getMissedOpcalls() {
		return missedOpcalls;
	}

	public void resetMissedOpcalls() {
		missedOpcalls = 0;
	}

	private synchronized void loginDone(JSONObject reply) {
		myTeam = reply.optString("team", "");
		loggedIn = reply.optBoolean("ok", false);
		if (!loggedIn || client == null) {
			return;
		}
		Context context = getContext();
		List<String> queued = new ArrayList<>(WSClientQueuePreference.getInstance().get(context));
		WSClientQueuePreference.getInstance().clear(context);
		for (String message : queued) {
			client.send(message);
		}
	}

	private void onMessage(String text) {
		final JSONObject message;
		try {
			message = new JSONObject(text);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "no JSON: " + text, e);
			return;
		}
		final String type = message.optString("type", "");
		if ("login".equals(type)) {
			loginDone(message);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("chat".equalsIgnoreCase(type) || "opcall".equalsIgnoreCase(type)) {
					unreadCount++;
				}
				if ("opcall".equalsIgnoreCase(type)) {
					missedOpcalls++;
				}
				for (SocketMessageListener listener : listeners) {
					listener.onTextMessage(message);
				}
			}
		});
	}

	private static Context getContext() {
		return TabtourApp.getAppContext();
	}

	private class Client extends WebSocketClient {

		Client(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			try {
				JSONObject login = new JSONObject();
				login.put("type", "login");
				login.put("token", token);
				login.put("event", eventId);
				send(login.toString());
			} catch (JSONException e) {
				Log.e(LOG_TAG, "", e);
			}
		}

		@Override
		public void onMessage(String message) {
			WebSocketMaster.this.onMessage(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			if (client == this) {
				loggedIn = false;
			}
		}

		@Override
		public void onError(Exception ex) {
			Log.e(LOG_TAG, "socket error", ex);
		}
	}
}
