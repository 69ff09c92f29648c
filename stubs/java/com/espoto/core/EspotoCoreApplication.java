// Small replacement for the outside library espoto core (EspotoCoreApplication), which cannot be had here.
package com.espoto.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class EspotoCoreApplication extends Application {

	/** Language code of the current app language, set by the app. */
	public static String language;

	protected static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	/** The application context (null before onCreate). */
	public static Context getCoreContext() {
		return appContext;
	}

	/** True for a large or extra large screen. */
	public static boolean isTablet() {
		if (appContext == null) {
			return false;
		}
		int size = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
