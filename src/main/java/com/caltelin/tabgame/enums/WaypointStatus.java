package com.caltelin.tabgame.enums;

/** Server status of a waypoint: inactive, solved, failed, active. */
public enum WaypointStatus {
	inaktiv, geloest, versemmelt, aktiv
}
