/*
 * onCreate fills the static state that screens read through the getters. It makes four empty Boxes
 * and applies any stored language. It also registers lifecycle callbacks that record the last
 * resumed activity. AbstractServiceActivity's timers use getCurrentActivity to reach the screen in
 * front when they run out.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.caltelin.tabgame.model.GroupActionDB;
import com.caltelin.tabgame.model.GroupDB;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.Box;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.espoto.core.EspotoCoreApplication;
import com.espoto.core.utils.LocaleHelper;

import java.util.Locale;

/**
 * The application: keeps the in-memory store of the loaded waypoint list and tracks the resumed
 * activity.
 */
public class TabtourApp extends EspotoCoreApplication {

	/**
	 * Set on resume and cleared on destroy only. A paused or stopped activity stays current until
	 * another resumes. If A resumes, then B, then B is destroyed, this is null until A resumes
	 * again.
	 */
	private static Activity currentActivity;
	private static Box<WaypointDB> waypointBox;
	private static Box<QuestDB> questBox;
	private static Box<GroupDB> groupBox;
	private static Box<GroupActionDB> groupActionBox;

	@Override
	public void onCreate() {
		super.onCreate();
		// the store lives as long as the process, empty at each start
		waypointBox = new Box<>();
		questBox = new Box<>();
		groupBox = new Box<>();
		groupActionBox = new Box<>();
		// the stored language applies from the start
		String lang = SettingsPreference.getSelectedLanguage();
		// A null or empty stored language leaves the default locale.
		if (lang != null && !lang.isEmpty()) {
			language = lang;
			LocaleHelper.INSTANCE.setLocale(this, new Locale(lang));
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Checked by identity, so destroying an older activity after a newer one resumed
				// leaves the newer one current.
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	public static Context getAppContext() {
		return appContext;
	}

	/** The last resumed activity that is not destroyed yet, or null. */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static Box<WaypointDB> getWaypointBox() {
		return waypointBox;
	}

	public static Box<QuestDB> getQuestBox() {
		return questBox;
	}

	public static Box<GroupDB> getGroupBox() {
		return groupBox;
	}

	public static Box<GroupActionDB> getGroupActionBox() {
		return groupActionBox;
	}
}
