package com.caltelin.tabgame.timer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.usecasecontroller.eventcontroller.UpdateEventController;

import java.util.LinkedHashSet;
import java.util.Set;

/** Runs the event update loop and keeps the running timers for the log. */
public final class EspotoTimerManager {

	private static final String LOG_TAG = EspotoTimerManager.class.getSimpleName();
	private static final int DEFAULT_REFRESH_MINUTES = 5;
	private static final Set<FlexibleTimer> runningTimers = new LinkedHashSet<>();
	private static Handler handler;
	private static long nextUpdate;

	private static final Runnable updateEvent = new Runnable() {
		@Override
		public void run() {
			Activity activity = TabtourApp.getCurrentActivity();
			if (activity != null) {
				try {
					new UpdateEventController(activity).execute();
				} catch (UseCaseControllerException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			scheduleUpdate();
		}
	};

	private EspotoTimerManager() {
	}

	/** Updates the event every refresh interval of the event (5 minutes when it has none). */
	public static void restartEventUpdateLoop() {
		getHandler().removeCallbacks(updateEvent);
		scheduleUpdate();
	}

	public static void printTimeTags() {
		if (nextUpdate > 0) {
			Log.d(LOG_TAG, "--event update in " + (nextUpdate - System.currentTimeMillis()) + " ms");
		}
		synchronized (runningTimers) {
			for (FlexibleTimer timer : runningTimers) {
				Log.d(LOG_TAG, "--timer " + timer.getClass().getName() + ": " + timer.getMillisUntilFinished() + " ms left");
			}
		}
	}

	static void timerStarted(FlexibleTimer timer) {
		synchronized (runningTimers) {
			runningTimers.add(timer);
		}
	}

	static void timerStopped(FlexibleTimer timer) {
		synchronized (runningTimers) {
			runningTimers.remove(timer);
		}
	}

	private static void scheduleUpdate() {
		int minutes = DEFAULT_REFRESH_MINUTES;
		EventResponse event = EventPreference.getInstance().getEventResponse();
		if (event != null && event.getRefreshMinutes() > 0) {
			minutes = event.getRefreshMinutes();
		}
		long delay = minutes * 60000L;
		nextUpdate = System.currentTimeMillis() + delay;
		getHandler().postDelayed(updateEvent, delay);
	}

	private static Handler getHandler() {
		// a new main looper needs a new handler
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
