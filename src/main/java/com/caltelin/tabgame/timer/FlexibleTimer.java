package com.caltelin.tabgame.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** A count down timer on the main thread that can start as if part of its time had already run. */
public abstract class FlexibleTimer {

	private final long millisInFuture;
	private final long countDownInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long stopTime;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			long left = getMillisUntilFinished();
			if (left <= 0) {
				stop();
				onFinish();
			} else {
				onTick(left);
				// onTick may have cancelled the timer
				if (running) {
					handler.postDelayed(this, Math.min(countDownInterval, getMillisUntilFinished()));
				}
			}
		}
	};

	public FlexibleTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval > 0 ? countDownInterval : millisInFuture;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public void start() {
		startWithPassedTime(0);
	}

	/** Starts as if passed ms of the time had already run. */
	public void startWithPassedTime(long passed) {
		cancel();
		stopTime = SystemClock.elapsedRealtime() + millisInFuture - passed;
		running = true;
		EspotoTimerManager.timerStarted(this);
		handler.post(tick);
	}

	public void cancel() {
		stop();
	}

	public long getMillisUntilFinished() {
		return running ? Math.max(0, stopTime - SystemClock.elapsedRealtime()) : 0;
	}

	private void stop() {
		running = false;
		handler.removeCallbacks(tick);
		EspotoTimerManager.timerStopped(this);
	}
}
