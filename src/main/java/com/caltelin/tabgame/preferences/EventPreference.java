/*
 * Keeps the current event as Gson JSON in the shared settings store, next to the server clock
 * offset, the device time of the last event refresh and a flag for the finish text. Saving an
 * event stamps the refresh time. When the event carries a positive server time, saving also
 * recomputes the offset, and getCurrentServerTimeStamp adds that offset back onto the device
 * clock. Readers that take no event argument decode the stored JSON on every call, so they always
 * see the last saved event. The label getters fall back to a string resource when the event or its
 * custom text is null or empty.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.response.EventResponse;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The stored event (Gson JSON), the server clock and the event's display settings. */
public class EventPreference {
	private static final String KEY_EVENT = "event_response";
	/** Server time minus device time, in ms. */
	private static final String KEY_SERVER_TIME_OFFSET = "server_time_offset";
	private static final String KEY_EVENT_UPDATE_TIME = "event_update_time";
	private static final String KEY_FINISH_TEXT_DISPLAYED = "finish_text_displayed";
	/**
	 * The class keeps no data of its own besides the Gson. Everything lives in the preferences, so
	 * this one shared instance only groups the accessors.
	 */
	private static final EventPreference INSTANCE = new EventPreference();
	private final Gson gson = new Gson();

	public static EventPreference getInstance() {
		return INSTANCE;
	}

	/** Stores the event, takes over its server time and counts it as refreshed now. */
	public void saveEventResponse(Context context, EventResponse response) {
		SharedPreferences.Editor editor = SettingsPreference.prefs(context).edit();
		// A null event removes the stored JSON but keeps the update time and server offset as they
		// were.
		if (response == null) {
			editor.remove(KEY_EVENT);
		} else {
			editor.putString(KEY_EVENT, gson.toJson(response));
			// The refresh time is stamped only for a real event, so isEventToRefresh counts from
			// this save.
			editor.putLong(KEY_EVENT_UPDATE_TIME, System.currentTimeMillis());
		}
		editor.apply();
		// The offset is updated after the event is written. A serverTime of 0, which Gson leaves
		// when the field is absent, keeps the old offset.
		if (response != null && response.getServerTime() > 0) {
			updateServerTime(context, response.getServerTime());
		}
	}

	public EventResponse getEventResponse(Context context) {
		String json = SettingsPreference.prefs(context).getString(KEY_EVENT, null);
		// Null when nothing is stored. Each call decodes a new object, so changes to it are not
		// kept unless it is saved again.
		return json == null ? null : gson.fromJson(json, EventResponse.class);
	}

	public EventResponse getEventResponse() {
		return getEventResponse(TabtourApp.getAppContext());
	}

	public void updateServerTime(Context context, long serverTime) {
		SettingsPreference.prefs(context).edit()
				.putLong(KEY_SERVER_TIME_OFFSET, serverTime - System.currentTimeMillis()).apply();
	}

	/** Now on the server's clock, in ms. */
	public long getCurrentServerTimeStamp(Context context) {
		// With no stored offset this is simply the device clock.
		return System.currentTimeMillis() + SettingsPreference.prefs(context).getLong(KEY_SERVER_TIME_OFFSET, 0);
	}

	public String getCurrentServerTimeAsString(Context context) {
		// Formatted in the device's default time zone. Locale.US keeps the digits in ASCII form.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getCurrentServerTimeStamp(context)));
	}

	/** The device time of the last event update; 0 asks for an update at the next start. */
	public void setCurrentTimeMillisForEventUpdate(Context context, long timeMillis) {
		SettingsPreference.prefs(context).edit().putLong(KEY_EVENT_UPDATE_TIME, timeMillis).apply();
	}

	/** True when the event was never updated or its refreshMinutes have passed since the last update. */
	public boolean isEventToRefresh(Context context) {
		long lastUpdate = SettingsPreference.prefs(context).getLong(KEY_EVENT_UPDATE_TIME, 0);
		// 0 is both the default and the value that setCurrentTimeMillisForEventUpdate uses to
		// force a refresh.
		if (lastUpdate <= 0) {
			return true;
		}
		EventResponse event = getEventResponse(context);
		// With no event, or refreshMinutes of 0, there is no timed refresh once an update time
		// exists.
		int minutes = event == null ? 0 : event.getRefreshMinutes();
		// The long multiplier avoids int overflow. Example: refreshMinutes 5 with the last update
		// at t gives true from t plus 300,000 ms onward.
		return minutes > 0 && System.currentTimeMillis() - lastUpdate >= minutes * 60000L;
	}

	public void setFinishTextDisplayed(Context context, boolean displayed) {
		SettingsPreference.prefs(context).edit().putBoolean(KEY_FINISH_TEXT_DISPLAYED, displayed).apply();
	}

	public boolean isFinishTextDisplayed(Context context) {
		return SettingsPreference.prefs(context).getBoolean(KEY_FINISH_TEXT_DISPLAYED, false);
	}

	/** True when an event is stored and the server time lies within its start and end (0 = open). */
	public boolean setEventActiveOrInactiveIfTimeHasCome(Context context) {
		EventResponse event = getEventResponse(context);
		// Without a stored event nothing counts as active.
		if (event == null) {
			return false;
		}
		long now = getCurrentServerTimeStamp(context);
		// Both bounds are inclusive. Example: start 1000 and end 0 are true for any now of 1000 or
		// later, and a startTime of 0 never blocks.
		return now >= event.getStartTime() && (event.getEndTime() <= 0 || now <= event.getEndTime());
	}

	public boolean shouldShowDemoDialog(Context context) {
		EventResponse event = getEventResponse(context);
		return event != null && event.isDemo();
	}

	public boolean isGPSDisabled() {
		EventResponse event = getEventResponse();
		return event != null && event.isGpsDisabled();
	}

	public Location getEventLocation(Context context) {
		EventResponse event = getEventResponse(context);
		if (event == null) {
			return null;
		}
		// The provider string is only a label, and the location carries no accuracy or time.
		Location location = new Location("event");
		location.setLatitude(event.getLat());
		location.setLongitude(event.getLon());
		return location;
	}

	public String getPointsName(Context context) {
		EventResponse event = getEventResponse(context);
		return label(context, event == null ? null : event.getPointsName(), R.string.points_name);
	}

	public String getCustomInfo(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomInfo(), R.string.custom_info);
	}

	public String getCustomTasks(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTasks(), R.string.custom_tasks);
	}

	public String getCustomMap(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomMap(), R.string.custom_map);
	}

	public String getCustomHighScore(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomHighScore(), R.string.custom_highscore);
	}

	public String getCustomTaskCheckIn(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTaskCheckIn(), R.string.custom_task_checkin);
	}

	public String getCustomTaskSolve(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTaskSolve(), R.string.custom_task_solve);
	}

	public String getCustomTaskAAC(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTaskAAC(), R.string.custom_task_aac);
	}

	public String getCustomTaskPass(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTaskPass(), R.string.custom_task_pass);
	}

	public String getCustomTaskName(Context context, EventResponse event) {
		return label(context, event == null ? null : event.getCustomTaskName(), R.string.custom_task_name);
	}

	private static String label(Context context, String custom, int defaultRes) {
		// Null and empty custom texts are treated alike and give the resource string in the
		// context's locale.
		return custom == null || custom.isEmpty() ? context.getString(defaultRes) : custom;
	}
}
