package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.response.EventResponse;
import com.espoto.core.utils.UtilStorage;

import java.util.Locale;

/** App settings in the shared preferences "tabtour": server URLs, sign-in, selected event and language. */
public class SettingsPreference {
	/**
	 * Every preference class in this package reads this one file through prefs(context).
	 */
	static final String PREFS_NAME = "tabtour";
	private static final String KEY_BASE_URL = "base_url";
	private static final String KEY_SOCKET_URL = "socket_url";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_SELECTED_EVENT = "selected_event";
	private static final String KEY_LANGUAGE = "selected_language";
	private static final String KEY_PLAYER_ID = "player_id";
	/** Followed by the event id and the download key ("branding_zip", "offline_data_zip"). */
	private static final String KEY_DOWNLOAD = "download_correct_";
	private static final String BRANDING_ZIP = "branding_zip";
	private static final String OFFLINE_DATA_ZIP = "offline_data_zip";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs() {
		return prefs(TabtourApp.getAppContext());
	}

	public static String getBaseUrl() {
		// When no URL was stored, the default comes from resources.
		return prefs().getString(KEY_BASE_URL, TabtourApp.getAppContext().getString(R.string.base_url));
	}

	public static void setBaseUrl(String url) {
		prefs().edit().putString(KEY_BASE_URL, url).apply();
	}

	public static String getSocketUrl() {
		return prefs().getString(KEY_SOCKET_URL, TabtourApp.getAppContext().getString(R.string.socket_url));
	}

	public static void setSocketUrl(String url) {
		prefs().edit().putString(KEY_SOCKET_URL, url).apply();
	}

	/** The sign-in token, "" when not signed in. */
	public static String getToken() {
		return prefs().getString(KEY_TOKEN, "");
	}

	public static void storeToken(String token) {
		prefs().edit().putString(KEY_TOKEN, token).apply();
	}

	public static void deleteToken() {
		prefs().edit().remove(KEY_TOKEN).apply();
	}

	public static boolean isLoggedIn() {
		// Signed in means a non-empty token, so storing "" counts as signed out.
		return !getToken().isEmpty();
	}

	/** The selected event's id, null when none is selected. */
	public static Integer getSelectedEvent() {
		// contains() tells an unset event apart from a stored 0.
		return prefs().contains(KEY_SELECTED_EVENT) ? prefs().getInt(KEY_SELECTED_EVENT, 0) : null;
	}

	public static void storeSelectedEvent(Integer eventId) {
		if (eventId == null) {
			prefs().edit().remove(KEY_SELECTED_EVENT).apply();
		} else {
			prefs().edit().putInt(KEY_SELECTED_EVENT, eventId).apply();
		}
	}

	/** The chosen language code, else the device's. */
	public static String getSelectedLanguage() {
		return prefs().getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
	}

	public static void storeSelectedLanguage(String language) {
		prefs().edit().putString(KEY_LANGUAGE, language).apply();
	}

	/** A language was chosen in the app (not the device default). */
	public static boolean isSetNotDefault() {
		return prefs().contains(KEY_LANGUAGE);
	}

	/** The language for text to speech: the chosen language code. */
	public static String getTtsLanguage() {
		return getSelectedLanguage();
	}

	public static boolean isRTLLanguage(Context context) {
		String language = getSelectedLanguage();
		// This is a prefix match, so region forms count too. Hebrew is checked as both "iw" and
		// "he", since Locale can report "iw".
		return language.startsWith("iw") || language.startsWith("he") || language.startsWith("ar")
				|| language.startsWith("fa") || language.startsWith("ur");
	}

	public static int getPlayerID() {
		// Returns 0 when no player id is stored.
		return prefs().getInt(KEY_PLAYER_ID, 0);
	}

	public static void storePlayerID(int playerId) {
		prefs().edit().putInt(KEY_PLAYER_ID, playerId).apply();
	}

	/** Records whether the download of key for the selected event completed. */
	public static void storeDownloadCorrect(String key, boolean correct) {
		// The key depends on the event selected at call time. Example: event 42 with
		// "branding_zip" gives "download_correct_42_branding_zip".
		prefs().edit().putBoolean(downloadKey(key), correct).apply();
	}

	/**
	 * True when the selected event's files are complete: the branding files of a branded event and
	 * the offline data of an event that downloads it automatically.
	 */
	public static boolean offlineDataDownloadCorrect(Context context) {
		EventResponse event = EventPreference.getInstance().getEventResponse(context);
		if (event == null) {
			return false;
		}
		SharedPreferences prefs = prefs(context);
		// An event that is not branded needs no branding record.
		boolean brandingOk = !event.isBranded() || prefs.getBoolean(downloadKey(BRANDING_ZIP), false);
		// Offline data is required only when offline mode is available and downloaded
		// automatically.
		boolean offlineOk = !(event.isOfflineModeAvailable() && event.isDownloadingOfflineDataAutomatically())
				|| prefs.getBoolean(downloadKey(OFFLINE_DATA_ZIP), false);
		return brandingOk && offlineOk;
	}

	/** Deletes all downloaded files and with them the records of complete downloads. */
	public static void clearPrivateDirectory() {
		// Files go first, then the records of every event, not only the selected one.
		UtilStorage.deleteDirectory(UtilStorage.getPrivateDir());
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(KEY_DOWNLOAD)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	private static String downloadKey(String key) {
		Integer event = getSelectedEvent();
		// With no event selected, the key uses event 0.
		return KEY_DOWNLOAD + (event == null ? 0 : event) + "_" + key;
	}
}
