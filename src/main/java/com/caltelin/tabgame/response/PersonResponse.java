/*
 * The signed-in person, decoded from server JSON with EventResponse.fill, so missing fields keep
 * their empty or zero defaults.
 */
package com.caltelin.tabgame.response;

import com.espoto.client.interfaces.Response;
import com.google.gson.JsonObject;

/** The signed-in person and the person's event settings. */
public class PersonResponse implements Response {
	private int personId;
	private String name = "";
	private String email = "";
	private boolean googleTestAccount;
	/**
	 * A value of 0 or less is saved as main event 1 by PersonSettingsPreference.
	 */
	private int mainEventId;
	private String mainEventName = "";
	private boolean easyEventSelection;

	/**
	 * Lets Gson decode the stored JSON with field initializers applied.
	 */
	private PersonResponse() {
	}

	public PersonResponse(JsonObject json) {
		EventResponse.fill(this, json);
	}

	public String getName() { return name; }
	public boolean isGoogleTestAccount() { return googleTestAccount; }
	public int getMainEventId() { return mainEventId; }
	public String getMainEventName() { return mainEventName; }
	public boolean isEasyEventSelection() { return easyEventSelection; }
}
