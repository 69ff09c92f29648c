/*
 * Stores the signed-in person as Gson JSON. Each save also hands the person to
 * PersonSettingsPreference, so the main event and selection settings always follow the last saved
 * person.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;

import com.caltelin.tabgame.response.PersonResponse;
import com.google.gson.Gson;

/** The signed-in person (Gson JSON). */
public class PersonPreference {
	private static final String KEY_PERSON = "person_response";
	private static final PersonPreference INSTANCE = new PersonPreference();
	private final Gson gson = new Gson();

	public static PersonPreference getInstance() {
		return INSTANCE;
	}

	/** Stores the person and takes over the person's event settings. */
	public void savePersonResponse(PersonResponse person, Context context) {
		SettingsPreference.prefs(context).edit().putString(KEY_PERSON, gson.toJson(person)).apply();
		// Runs after the JSON write, so both stores reflect the same person.
		PersonSettingsPreference.getInstance().save(context, person);
	}

	public boolean isGoogleTestAccount(Context context) {
		String json = SettingsPreference.prefs(context).getString(KEY_PERSON, null);
		// Decodes the stored JSON on each call, and is false when no person was ever saved.
		return json != null && gson.fromJson(json, PersonResponse.class).isGoogleTestAccount();
	}
}
