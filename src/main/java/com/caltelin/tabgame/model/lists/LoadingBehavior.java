package com.caltelin.tabgame.model.lists;

/** LoadListIfEmpty uses the stored waypoint list when there is one; AlwaysLoad asks the server. */
public enum LoadingBehavior {
	/**
	 * Any value other than LoadListIfEmpty makes retrieveWaypointList load from the server.
	 */
	LoadListIfEmpty, AlwaysLoad
}
