package com.caltelin.tabgame.ibeacon.bleScanner;

/** Why the Bluetooth LE scanner could not start. */
public enum BleError {
	BLUETOOTH_NOT_ENABLED,
	PERMISSION_DENIED,
	SCAN_FAILED
}
