package com.caltelin.tabgame.usecasecontroller.eventcontroller;

import android.app.Activity;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.response.EventCoinsResponse;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.client.interfaces.Response;
import com.espoto.client.responses.ErrorResponse;
import com.espoto.core.callbacks.CallbackAny;
import com.google.gson.JsonObject;

/**
 * Asks for the event's custom coin list: the callback gets an EventCoinsResponse, or the
 * ErrorResponse of a failed request.
 */
public class EventCoinsRequestController extends SimpleServerRequestController<Response> {

	private final CallbackAny<Response> callback;

	public EventCoinsRequestController(Activity activity, CallbackAny<Response> callback, boolean showErrorDialog) {
		super(activity, UseCase.GET_CUSTOM_COINS, callback::call);
		this.callback = callback;
		this.showErrorDialog = showErrorDialog;
	}

	public void execute() throws UseCaseControllerException {
		executeSimpleRequest();
	}

	@Override
	protected Response createResponse(JsonObject jsonObject) {
		return new EventCoinsResponse(jsonObject);
	}

	@Override
	protected void onError(ErrorResponse error) {
		if (showErrorDialog) {
			showErrorAlert(error);
		}
		callback.call(error);
	}
}
