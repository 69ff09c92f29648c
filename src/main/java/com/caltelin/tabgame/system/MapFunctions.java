package com.caltelin.tabgame.system;

import com.caltelin.tabgame.model.WaypointDB;

public final class MapFunctions {

	private MapFunctions() {
	}

	/**
	 * A known distance (not negative) within the waypoint's check-in radius.
	 */
	public static boolean isInRangeForCheckin(WaypointDB waypoint) {
		if (waypoint == null) {
			return false;
		}
		double distance = waypoint.getDistance();
		return distance >= 0 && distance <= waypoint.getCheckInRadius();
	}
}
