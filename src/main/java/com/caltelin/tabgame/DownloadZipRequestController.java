package com.caltelin.tabgame;

import android.app.Activity;

import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventFileListResponse;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.client.callbacks.CallbackResponse;
import com.espoto.core.callbacks.CallbackInt;
import com.google.gson.JsonObject;

/**
 * Asks for the file list of a file set (branding or offline data). The set's key counts as not
 * complete until a DownloadFilesListener has the files; the caller downloads them and runs its
 * CallbackInt then, so that callback is not run here (a failed list does not run it).
 */
public class DownloadZipRequestController extends SimpleServerRequestController<EventFileListResponse> {

	private final String settingsStoreKey;

	public DownloadZipRequestController(MainActivity mainActivity, UseCase useCase, String settingsStoreKey,
			CallbackInt callback, Activity activity, UseCase fileUseCase,
			CallbackResponse<EventFileListResponse> responseCallback) {
		super(activity, useCase, responseCallback);
		this.settingsStoreKey = settingsStoreKey;
	}

	@Override
	public void executeSimpleRequest() {
		// Marked as not complete before the request, so an interrupted download leaves the set
		// incomplete. Only DownloadFilesListener sets it back to true.
		SettingsPreference.storeDownloadCorrect(settingsStoreKey, false);
		super.executeSimpleRequest();
	}

	@Override
	protected EventFileListResponse createResponse(JsonObject jsonObject) {
		return new EventFileListResponse(jsonObject);
	}
}
