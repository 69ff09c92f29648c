package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.system.Util;
import com.espoto.client.RequestClient;
import com.espoto.client.callbacks.CallbackResponse;
import com.espoto.client.responses.ErrorResponse;
import com.espoto.pixcore.EspotoPixCoreActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Posts one use case to the game server: the added parameters plus token, event and language.
 * The callback gets the reply made by createResponse, or null after an error, which an alert
 * shows while the activity is in front.
 */
public abstract class SimpleServerRequestController<T> {

	private static final String LOG_TAG = SimpleServerRequestController.class.getSimpleName();
	private static final Gson GSON = new Gson();

	protected final Activity activity;
	protected final UseCase useCase;
	private final CallbackResponse<T> callback;
	private final JsonObject parameters = new JsonObject();
	/** A request that finds no connection waits in the client's offline queue. */
	protected boolean queueWhenOffline = false;
	protected boolean showErrorDialog = true;

	public SimpleServerRequestController(Activity activity, UseCase useCase, CallbackResponse<T> callback) {
		this.activity = activity;
		this.useCase = useCase;
		this.callback = callback;
	}

	public void addParameter(String key, Object value) {
		parameters.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
	}

	/** The file's content as base64 text. */
	public void addFileParameter(String key, File file) throws IOException {
		addParameter(key, Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
	}

	public void executeSimpleRequest() {
		JsonObject body = parameters.deepCopy();
		if (!body.has("token")) {
			body.addProperty("token", SettingsPreference.getToken());
		}
		if (!body.has("event")) {
			Integer event = SettingsPreference.getSelectedEvent();
			body.addProperty("event", event == null ? 0 : event);
		}
		if (!body.has("language")) {
			body.addProperty("language", SettingsPreference.getSelectedLanguage());
		}
		RequestClient.post(useCase, SettingsPreference.getBaseUrl() + useCase.getPath(), body, queueWhenOffline,
				this::onSuccess, this::onError);
	}

	protected abstract T createResponse(JsonObject jsonObject);

	protected void onSuccess(JsonObject jsonObject) {
		T response = createResponse(jsonObject);
		if (callback != null) {
			callback.call(response);
		}
	}

	protected void onError(ErrorResponse error) {
		Log.w(LOG_TAG, useCase + " failed: " + error.getCode() + " " + error.getMessage());
		if (showErrorDialog) {
			showErrorAlert(error);
		}
		if (callback != null) {
			callback.call(null);
		}
	}

	protected void showErrorAlert(ErrorResponse error) {
		boolean inFront = activity instanceof EspotoPixCoreActivity
				? ((EspotoPixCoreActivity) activity).isActivityResumed()
				: activity != null && !activity.isFinishing();
		if (!inFront) {
			return;
		}
		if (error.getCode() == 0 && queueWhenOffline) {
			Util.showAlertOkayWithoutTitle(activity, activity.getString(R.string.system_request_queued));
		} else if (error.getCode() == 0) {
			Util.showAlertOkay(activity, activity.getString(R.string.not_online_message), activity.getString(R.string.not_online_title));
		} else {
			String message = error.getMessage();
			Util.showAlertOkayWithoutTitle(activity,
					message == null || message.isEmpty() ? activity.getString(R.string.error_code_error) : message);
		}
	}
}
