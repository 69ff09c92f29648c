// Small replacement for the outside library espoto vidinoti (EspotoQRType), which cannot be had here.
package com.espoto.vidinoti.enums;

public enum EspotoQRType {
	/** "WP:<code>": a waypoint's check-in code. */
	WayPointQR,
	/** "EV:<code>": an event's code. */
	EventQR,
	/** Anything else: text or a web link. */
	Text
}
