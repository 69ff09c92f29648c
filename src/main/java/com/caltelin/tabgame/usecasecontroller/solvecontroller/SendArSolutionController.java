package com.caltelin.tabgame.usecasecontroller.solvecontroller;

import com.caltelin.tabgame.Quest;

/** Sends the AR target id that the scanner recognised as the answer of an AR quest. */
public class SendArSolutionController extends SolveController {

	public SendArSolutionController(Quest quest, int waypointId, String arId) {
		super(quest, waypointId, arId, null);
	}
}
