/*
 * Display states of a waypoint's details. valueOf and ordinal follow this declaration order.
 */
package com.caltelin.tabgame.enums;

public enum WaypointDetailsViewState {
	ACTIVE_DESCRIPTION, ACTIVE_TASK, INACTIVE, SOLVED, FOZZLED
}
