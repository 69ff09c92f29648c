/*
 * Only writes. The player's team info is serialized with Gson and replaces any earlier value under
 * its key.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.response.PlayerInfoResponse;
import com.google.gson.Gson;

/** The player's team info (Gson JSON), kept for offline use. */
public class PlayerInfoPreference {
	private static final String KEY_PLAYER_INFO = "player_info_response";
	private static final PlayerInfoPreference INSTANCE = new PlayerInfoPreference();

	public static PlayerInfoPreference getInstance() {
		return INSTANCE;
	}

	public void savePlayerinfoResponse(PlayerInfoResponse playerInfo, Context context) {
		// A new Gson is built per call because this class keeps none.
		SettingsPreference.prefs(context).edit().putString(KEY_PLAYER_INFO, new Gson().toJson(playerInfo)).apply();
	}
}
