/*
 * Carries the outcome of a waypoint list request back to the caller: either the list arrived, or
 * the server's error response.
 */
package com.caltelin.tabgame.model.lists.interfaces;

import com.espoto.client.responses.ErrorResponse;

public interface IWaypointResponseCallback {
	void onWaypointListRetrieved();

	void errorRetrievingWaypointList(ErrorResponse errorResponse);
}
