/*
 * Sends a check-in request for one waypoint. When the server answers, it stores the returned
 * waypoint through QuestListPreference and redraws the quest screen for that waypoint. The
 * constructor puts the waypoint id into the request. setWaypointListClb may add a listener, and
 * execute starts the request. onSuccess or onError then tells that listener the result, if one was
 * set. No completion lambda is given to the superclass, so all success handling is in the
 * onSuccess override.
 */
package com.caltelin.tabgame.usecasecontroller.solveinfocontroller;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.client.responses.ErrorResponse;
import com.google.gson.JsonObject;

/**
 * Checks in to a waypoint found by a scan or password without opening it; the waypoint list
 * callback hears when the stored list has changed (or the check-in failed).
 */
public class AutoCheckInController extends SimpleServerRequestController<WaypointDB> {

	private final Quest quest;
	private final int waypointId;
	/**
	 * Optional; while null, success and failure reach no list listener.
	 */
	private IWaypointResponseCallback waypointListClb;

	public AutoCheckInController(Quest quest, int waypointId) {
		super(quest, UseCase.CHECK_IN, null);
		this.quest = quest;
		this.waypointId = waypointId;
		addParameter("waypointId", waypointId);
	}

	/**
	 * Read only when the reply arrives, so it must be set before then to hear the result.
	 */
	public void setWaypointListClb(IWaypointResponseCallback waypointListClb) {
		this.waypointListClb = waypointListClb;
	}

	public void execute() throws UseCaseControllerException {
		executeSimpleRequest();
	}

	@Override
	protected WaypointDB createResponse(JsonObject jsonObject) {
		return QuestListPreference.INSTANCE.updateWaypointFromJson(jsonObject);
	}

	@Override
	protected void onSuccess(JsonObject jsonObject) {
		// The returned WaypointDB is dropped; the call writes the server's waypoint into the
		// stored list, which must happen before the view and the listener read it.
		createResponse(jsonObject);
		quest.updateView(waypointId, true);
		if (waypointListClb != null) {
			waypointListClb.onWaypointListRetrieved();
		}
	}

	@Override
	protected void onError(ErrorResponse error) {
		// The superclass handling runs first, then the listener learns the check-in failed.
		super.onError(error);
		if (waypointListClb != null) {
			waypointListClb.errorRetrievingWaypointList(error);
		}
	}
}
