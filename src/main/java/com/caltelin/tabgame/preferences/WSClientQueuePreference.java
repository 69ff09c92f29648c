/*
 * Keeps unsent socket messages as one Gson JSON array of strings. add reads the whole list,
 * appends and writes it back, and clear drops the key. The methods are synchronized on the single
 * instance, so two concurrent adds cannot both read the same list and drop a message.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** Socket messages that could not be sent yet, in order (Gson JSON list). */
public class WSClientQueuePreference {
	private static final String KEY_QUEUE = "ws_client_queue";
	private static final WSClientQueuePreference INSTANCE = new WSClientQueuePreference();
	private final Gson gson = new Gson();

	public static WSClientQueuePreference getInstance() {
		return INSTANCE;
	}

	public synchronized List<String> get(Context context) {
		String json = SettingsPreference.prefs(context).getString(KEY_QUEUE, null);
		if (json == null) {
			// Nothing stored yields an empty, modifiable list, which add appends to.
			return new ArrayList<>();
		}
		return gson.fromJson(json, new TypeToken<ArrayList<String>>() {
		}.getType());
	}

	public synchronized void add(Context context, String message) {
		List<String> queue = get(context);
		queue.add(message);
		// The whole list is rewritten on each add, so cost grows with the queue length.
		SettingsPreference.prefs(context).edit().putString(KEY_QUEUE, gson.toJson(queue)).apply();
	}

	public synchronized void clear(Context context) {
		SettingsPreference.prefs(context).edit().remove(KEY_QUEUE).apply();
	}
}
