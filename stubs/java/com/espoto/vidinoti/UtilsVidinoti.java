// Small replacement for the outside library espoto vidinoti (AR/QR camera SDK), which cannot be had here.
package com.espoto.vidinoti;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Starts the scanner activity (ScannerActivity) for result (actions SCAN_QR / SCAN_AR) and reads its answers:
 * the scanned text or AR id in the extra EXTRA_RESULT.
 */
public class UtilsVidinoti {

	public static final int REQUEST_QR = 4711;
	public static final int REQUEST_AR = 4712;
	public static final String EXTRA_RESULT = "SCAN_RESULT";
	public static final String ACTION_SCAN_QR = "com.espoto.vidinoti.SCAN_QR";
	public static final String ACTION_SCAN_AR = "com.espoto.vidinoti.SCAN_AR";
	public static final String EXTRA_AR_IDS = "AR_IDS";
	public static final String EXTRA_AR_OPTION = "AR_OPTION";

	public static void startQRScanner(Activity activity) {
		activity.startActivityForResult(new Intent(ACTION_SCAN_QR), REQUEST_QR);
	}

	public static void startARScanner(Activity activity, ArrayList<String> ids, boolean option) {
		Intent intent = new Intent(ACTION_SCAN_AR);
		intent.putStringArrayListExtra(EXTRA_AR_IDS, ids);
		intent.putExtra(EXTRA_AR_OPTION, option);
		activity.startActivityForResult(intent, REQUEST_AR);
	}

	public static void startARScanner(Activity activity, String id, boolean option) {
		startARScanner(activity, new ArrayList<>(Collections.singletonList(id)), option);
	}

	/** The recognised AR id of a successful AR scan, otherwise "". */
	public static String handleARResult(int requestCode, int resultCode, Intent data) {
		return result(REQUEST_AR, requestCode, resultCode, data);
	}

	/** The scanned text of a successful QR scan, otherwise "". */
	public static String handleQRResult(int requestCode, int resultCode, Intent data) {
		return result(REQUEST_QR, requestCode, resultCode, data);
	}

	/** Percentage of AR content loaded: the stand-in has nothing to load. */
	public static int getLoadingProgress() {
		return 100;
	}

	public static String getSDKVersion() {
		return "stand-in 1.0";
	}

	private static String result(int expected, int requestCode, int resultCode, Intent data) {
		if (requestCode != expected || resultCode != Activity.RESULT_OK || data == null) {
			return "";
		}
		String value = data.getStringExtra(EXTRA_RESULT);
		return value == null ? "" : value;
	}
}
