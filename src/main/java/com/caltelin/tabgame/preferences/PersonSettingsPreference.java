/*
 * Keeps the person's main event id and name and the easy-selection flag as separate preference
 * values. The three values are written in one edit, so they change together.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.response.PersonResponse;

/** The person's event settings: main event and whether the easy event selection is used. */
public class PersonSettingsPreference {
	private static final String KEY_MAIN_EVENT_ID = "main_event_id";
	private static final String KEY_MAIN_EVENT_NAME = "main_event_name";
	private static final String KEY_EASY_EVENT_SELECTION = "easy_event_selection";
	private static final PersonSettingsPreference INSTANCE = new PersonSettingsPreference();

	public static PersonSettingsPreference getInstance() {
		return INSTANCE;
	}

	public void save(Context context, PersonResponse person) {
		// A main event id of 0 or less is stored as 1, the same value getMainEventId returns when
		// nothing was saved.
		SettingsPreference.prefs(context).edit()
				.putInt(KEY_MAIN_EVENT_ID, person.getMainEventId() > 0 ? person.getMainEventId() : 1)
				.putString(KEY_MAIN_EVENT_NAME, person.getMainEventName())
				.putBoolean(KEY_EASY_EVENT_SELECTION, person.isEasyEventSelection())
				.apply();
	}

	public int getMainEventId(Context context) {
		return SettingsPreference.prefs(context).getInt(KEY_MAIN_EVENT_ID, 1);
	}

	public String getMainEventName(Context context) {
		// An empty string until a person has been saved.
		return SettingsPreference.prefs(context).getString(KEY_MAIN_EVENT_NAME, "");
	}

	public boolean isEasyEventSelection(Context context) {
		return SettingsPreference.prefs(context).getBoolean(KEY_EASY_EVENT_SELECTION, false);
	}
}
