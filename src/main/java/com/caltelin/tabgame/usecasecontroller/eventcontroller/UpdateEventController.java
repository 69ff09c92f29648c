package com.caltelin.tabgame.usecasecontroller.eventcontroller;

import android.app.Activity;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.google.gson.JsonObject;

/**
 * Reloads the selected event in the background and stores it with its server time; a failure
 * keeps the stored event and shows nothing.
 */
public class UpdateEventController extends SimpleServerRequestController<EventResponse> {

	public UpdateEventController(Activity activity) {
		super(activity, UseCase.GET_EVENT, response -> {
			if (response != null) {
				EventPreference.getInstance().saveEventResponse(TabtourApp.getAppContext(), response);
			}
		});
		showErrorDialog = false;
	}

	public void execute() throws UseCaseControllerException {
		executeSimpleRequest();
	}

	@Override
	protected EventResponse createResponse(JsonObject jsonObject) {
		return new EventResponse(jsonObject);
	}
}
