/*
 * Ways to check in at a waypoint. withIBeacon starts the beacon scan loop.
 */
package com.caltelin.tabgame.enums;

public enum CheckInType {
	withGPS, withoutGPS, withQR, withIBeacon, withAR, withPassword
}
