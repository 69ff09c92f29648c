/*
 * The player's team, name, points and rank, decoded with EventResponse.fill. Only points is
 * exposed.
 */
package com.caltelin.tabgame.response;

import com.espoto.client.interfaces.Response;
import com.google.gson.JsonObject;

/** The player's team in the event. */
public class PlayerInfoResponse implements Response {
	private int teamId;
	private String teamName = "";
	private int points;
	private int rank;

	private PlayerInfoResponse() {
	}

	public PlayerInfoResponse(JsonObject json) {
		EventResponse.fill(this, json);
	}

	public int getPoints() { return points; }
}
