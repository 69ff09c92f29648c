package com.caltelin.tabgame.response;

import com.caltelin.tabgame.ServerFile;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.espoto.client.download.IServerFile;
import com.espoto.client.interfaces.Response;
import com.espoto.core.utils.UtilStorage;
import com.espoto.pixcore.model.ImageData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/** The files of the event (branding or offline data) to download: {"eventFiles": [{"path", "name"}...]}. */
public class EventFileListResponse implements Response {
	private final ArrayList<IServerFile> eventFiles;

	public EventFileListResponse(JsonObject json) {
		eventFiles = toServerFiles(json.getAsJsonArray("eventFiles"));
	}

	public ArrayList<IServerFile> getEventFiles() {
		return eventFiles;
	}

	/** Each entry is fetched from base URL + path + name into the private folder + path + name. */
	static ArrayList<IServerFile> toServerFiles(JsonArray files) {
		ArrayList<IServerFile> result = new ArrayList<>();
		// getAsJsonArray returns null for a missing key; that yields an empty list.
		if (files == null) {
			return result;
		}
		for (JsonElement element : files) {
			JsonObject file = element.getAsJsonObject();
			// The path is joined without a separator, so it ends with "/". A missing path puts the
			// file directly under the private folder and the base URL.
			String path = file.has("path") ? file.get("path").getAsString() : "";
			ImageData data = new ImageData();
			data.setFilePath(UtilStorage.getPrivateDir() + path);
			// Every entry needs a "name".
			data.setFileName(file.get("name").getAsString());
			data.setFileUrl(SettingsPreference.getBaseUrl() + path);
			result.add(new ServerFile(data));
		}
		return result;
	}
}
