package com.caltelin.tabgame.usecasecontroller.solveinfocontroller;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.google.gson.JsonObject;

/**
 * Passes an info spot (a waypoint without quest); like an answer it waits in the offline queue
 * when there is no connection.
 */
public class WaypointPassController extends SimpleServerRequestController<WaypointDB> {

	public WaypointPassController(final Quest quest, final int waypointId) {
		super(quest, UseCase.PASS, waypoint -> quest.updateViewAfterSolving(waypointId));
		queueWhenOffline = true;
		addParameter("waypointId", waypointId);
	}

	public void execute() throws UseCaseControllerException {
		executeSimpleRequest();
	}

	@Override
	protected WaypointDB createResponse(JsonObject jsonObject) {
		return QuestListPreference.INSTANCE.updateWaypointFromJson(jsonObject);
	}
}
