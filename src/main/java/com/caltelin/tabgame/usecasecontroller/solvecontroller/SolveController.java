package com.caltelin.tabgame.usecasecontroller.solvecontroller;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.system.UseCase;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Sends an answer (with a photo or video file for those quests), stores the judged waypoint and
 * refreshes the quest screen. Without a connection the answer waits in the offline queue.
 */
public class SolveController extends SimpleServerRequestController<WaypointDB> {

	private final File file;

	public SolveController(final Quest quest, final int waypointId, String answer, File file) {
		super(quest, UseCase.SOLVE, waypoint -> quest.updateViewAfterSolving(waypointId));
		this.file = file;
		queueWhenOffline = true;
		addParameter("waypointId", waypointId);
		addParameter("answer", answer == null ? "" : answer);
	}

	/**
	 * @throws UseCaseControllerException when the answer's file cannot be read
	 */
	public void execute() throws UseCaseControllerException {
		if (file != null) {
			try {
				addFileParameter("file", file);
			} catch (IOException e) {
				throw new UseCaseControllerException("cannot read " + file, e);
			}
		}
		executeSimpleRequest();
	}

	@Override
	protected WaypointDB createResponse(JsonObject jsonObject) {
		return QuestListPreference.INSTANCE.updateWaypointFromJson(jsonObject);
	}
}
