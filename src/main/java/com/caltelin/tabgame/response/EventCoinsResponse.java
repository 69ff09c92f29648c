/*
 * Turns the "coinsList" array of a server reply into download entries, using the same path and URL
 * rule as the event file list.
 */
package com.caltelin.tabgame.response;

import com.espoto.client.download.IServerFile;
import com.espoto.client.interfaces.Response;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/** The event's custom waypoint coins: {"coinsList": [{"path":"coins/","name":"x.png"}...]}. */
public class EventCoinsResponse implements Response {
	private final ArrayList<IServerFile> coinsList;

	public EventCoinsResponse(JsonObject json) {
		// A missing array yields an empty list rather than null.
		coinsList = EventFileListResponse.toServerFiles(json.getAsJsonArray("coinsList"));
	}

	public ArrayList<IServerFile> getCoinsList() {
		return coinsList;
	}
}
