/*
 * Base screen that fills the header title, wires the header home and back buttons, handles
 * switching the app language and shows a demo-mode brand and dialog. setContentView writes the
 * subclass's getActivityTitle text into the header and caches the demo brand view; onResume
 * attaches the header click handlers and onPause detaches them. The app start time and the
 * pending-dialog flag are static, so every subclass instance shares them. updateLastAppStart must
 * run before updateDemoBrandVisibility does anything, because a start time of 0 makes it return at
 * once.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import com.espoto.core.EspotoCoreApplication;
import com.espoto.core.callbacks.Callback;
import com.espoto.core.utils.LocaleHelper;
import com.espoto.pixcore.EspotoPixCoreActivity;
import com.caltelin.tabgame.listeners.HeaderClickListener;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.system.Util;

import java.util.Locale;

public abstract class AbstractContentActivity extends EspotoPixCoreActivity {

	private static final String LOG_TAG = AbstractContentActivity.class.getSimpleName();
	/**
	 * One listener instance shared by the home buttons of every activity.
	 */
	private static final HeaderClickListener listener = new HeaderClickListener();
	/**
	 * Value of SystemClock.elapsedRealtime() recorded by updateLastAppStart; 0 means no start has
	 * been recorded yet.
	 */
	private static long lastAppStart = 0;
	/**
	 * Set by updateLastAppStart and cleared once the dialog is shown, so the dialog appears at
	 * most once per recorded start across all activities.
	 */
	private static boolean shouldShowDemoDialog = false;
	private View demoBrand;
	private View homeButton, btnBack;

	protected static long getLastAppStart() {
		return lastAppStart;
	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		// An InflateException thrown here is logged and swallowed, so the layout stays set even if
		// the header setup fails.
		try {
			Integer titleViewID = getTitleViewID();
			if (titleViewID != null) {
				View title = findViewById(titleViewID);
				String activityTitle = getActivityTitle();
				if (title instanceof TextView && activityTitle != null) {
					((TextView) title).setText(activityTitle);
					setHeaderFontIfExists((TextView) title);
				}
			}

			demoBrand = findViewById(R.id.demo_brand);
		} catch (InflateException ie) {
			Log.e(LOG_TAG, "", ie);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lookup result is kept in a field so onPause can detach the listener again.
		if (null != (homeButton = findViewById(R.id.header_home))) {
			homeButton.setOnClickListener(listener);
		}

		if (null != (btnBack = findViewById(R.id.header_back))) {
			// A new back handler is attached on every resume.
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.header_back) {
						onBackPressed();
					}
				}
			});
		}
		updateDemoBrandVisibility();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the handlers set in onResume; the next onResume sets them again.
		if (null != homeButton) {
			homeButton.setOnClickListener(null);
		}
		if (null != btnBack) {
			btnBack.setOnClickListener(null);
		}
	}

	protected abstract String getActivityTitle();

	/**
	 * When offline, a dialog's callback calls this method again, so the connectivity check repeats
	 * until it passes or the user leaves the dialog.
	 */
	protected void selectNewLanguage(final Locale loc) {
		if (!Util.isOnline(this)) {
			Util.showNotOnlineDialog(this, new Callback() {

				@Override
				public void call() {
					selectNewLanguage(loc);
				}
			}, null);
		} else {

			Log.e(LOG_TAG, "selected language: " + loc.getLanguage());
			// Resets the event-update time to 0 and flags the quest list for update before the new
			// language is stored and applied.
			EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(this, 0);
			QuestListPreference.INSTANCE.setShouldUpdateNextTime(true);
			Log.d(LOG_TAG, "change language to " + loc);
			SettingsPreference.storeSelectedLanguage(loc.getLanguage());
			EspotoCoreApplication.language = loc.getLanguage();
			LocaleHelper.INSTANCE.setLocale(this, loc);
			restartApp();
		}
	}

	private void restartApp() {
		// Splash is started with FLAG_ACTIVITY_CLEAR_TOP and this screen is finished, so the app
		// rebuilds under the new locale.
		Intent i = new Intent(this, Splash.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Returns the id of the headerTitle view if the current layout contains one; null makes
	 * setContentView skip the title.
	 */
	private Integer getTitleViewID() {
		View titleView = findViewById(com.caltelin.tabtour.R.id.headerTitle);
		if (titleView != null) {
			return titleView.getId();
		}
		return null;
	}

	private void setHeaderFontIfExists(TextView headerTitle) {
		// An empty string resource means no custom header font.
		String headerFontPath = getString(R.string.header_font_path);
		if (!headerFontPath.isEmpty()) {
			Typeface font = Typeface.createFromAsset(getAssets(), headerFontPath);
			headerTitle.setTypeface(font);
		}
	}

	protected void updateLastAppStart() {
		AbstractContentActivity.lastAppStart = SystemClock.elapsedRealtime();
		shouldShowDemoDialog = true;
	}

	protected View getDemoBrand() {
		return demoBrand;
	}

	protected void updateDemoBrandVisibility() {
		// Nothing happens when the layout has no brand view or no start was recorded.
		if (demoBrand == null || AbstractContentActivity.lastAppStart == 0) {
			return;
		}
		if (!EventPreference.getInstance().shouldShowDemoDialog(this)) {
			return;
		}
		demoBrand.setVisibility(View.GONE);

		// the demo brand stays hidden for five minutes after the app start
		long diff = SystemClock.elapsedRealtime() - AbstractContentActivity.lastAppStart;
		// Example: start at 100000 ms and now at 220000 ms give diff 120000 and a re-check posted
		// 180000 ms later; that call finds diff at least 300000 and shows the brand.
		long timeUntilShould = 300000L - diff;
		if (diff < 300000L) {
			getWindow().getDecorView().postDelayed(new Runnable() {

				@Override
				public void run() {
					updateDemoBrandVisibility();
				}
			}, timeUntilShould);
		} else {
			demoBrand.setVisibility(View.VISIBLE);
			// The dialog only follows the first time the brand becomes visible after a recorded
			// start.
			if (shouldShowDemoDialog) {
				showDemoDialog();
			}
		}
	}

	private void showDemoDialog() {
		// If the screen is not resumed, the flag stays true so a later call can still show the
		// dialog.
		if (isActivityResumed()) {

			shouldShowDemoDialog = false;
			String title = getString(R.string.demo_mode_title);
			String message = getString(R.string.demo_mode_message);
			Util.showAlertOkay(this, message, title);
		}
	}
}
