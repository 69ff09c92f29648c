// Small replacement for the outside library espoto vidinoti (EspotoQR), which cannot be had here.
package com.espoto.vidinoti.models;

import android.content.Context;

import com.espoto.vidinoti.enums.EspotoQRType;

/** A scanned code: "WP:" marks a waypoint code, "EV:" an event code; the basic code is the rest. */
public class EspotoQR {

	private final String rawQR;
	private final String basicQR;
	private final EspotoQRType espotoQRType;

	public EspotoQR(Context context, String raw) {
		rawQR = raw;
		if (raw.startsWith("WP:")) {
			espotoQRType = EspotoQRType.WayPointQR;
			basicQR = raw.substring(3);
		} else if (raw.startsWith("EV:")) {
			espotoQRType = EspotoQRType.EventQR;
			basicQR = raw.substring(3);
		} else {
			espotoQRType = EspotoQRType.Text;
			basicQR = raw;
		}
	}

	public String getRawQR() {
		return rawQR;
	}

	public String getBasicQR() {
		return basicQR;
	}

	public EspotoQRType getEspotoQRType() {
		return espotoQRType;
	}
}
