package com.caltelin.tabgame.usecasecontroller.checkincontroller;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.google.gson.JsonObject;

/**
 * Checks in to a waypoint, stores the waypoint the server returns and opens its task on the
 * quest screen.
 */
public class CheckInController extends SimpleServerRequestController<WaypointDB> {

	public CheckInController(final Quest quest, final int waypointId) {
		super(quest, UseCase.CHECK_IN, waypoint -> {
			if (waypoint != null) {
				quest.updateView(waypointId, true);
			}
		});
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
