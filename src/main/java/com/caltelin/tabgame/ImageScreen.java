/*
 * Full-screen image pager that can also show a countdown for a waypoint's answer time limit.
 * onCreate binds the views and init reads the position, file paths, base URL and waypoint id from
 * the launching intent to build the pager. onResume looks up the waypoint and, if it has a time
 * limit and a check-in time, starts a timer from the server time already elapsed since check-in.
 * onPause cancels the timer and hides the seekbar. The timer field and the running flag together
 * keep at most one countdown per resumed screen.
 */
package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caltelin.tabgame.enums.WaypointStatus;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.timer.FlexibleTimer;
import com.caltelin.tabgame.viewadapter.FullScreenImageAdapter;
import com.caltelin.tabgame.views.SeekBarWithText;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageScreen extends AbstractServiceActivity {

    private static final String LOG_TAG = ImageScreen.class.getSimpleName();
    /**
     * Intent extra keys read in init.
     */
    public static final String PARAM_POSITION = "PARAM_POSITION";
    public static final String PARAM_FILEPATHS = "PARAM_FILEPATHS";
    public static final String PARAM_WAYPOINT_ID = "PARAM_WAYPOINT_ID";
    public static final String PARAM_BASE_URL = "PARAM_BASE_URL";

    private SeekBarWithText questSeekBar;
    private TextView questSeekBarText;
    private View seekbarView;
    private FlexibleTimer cdTimer;
    /**
     * 0 when the intent carries no waypoint id; it then selects the pictures directory and no
     * waypoint is expected to be found.
     */
    private Integer waypointId;
    private ViewPager viewPager;
    /**
     * Stops a repeated onResume from starting a second countdown while one runs.
     */
    private AtomicBoolean timerIsRunning = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);

        this.viewPager = findViewById(R.id.imagePager);
        this.seekbarView = findViewById(com.caltelin.tabtour.R.id.questSeekBarView);
        this.questSeekBar = findViewById(com.caltelin.tabtour.R.id.questSeekBar);
        this.questSeekBarText = findViewById(com.caltelin.tabtour.R.id.questSeekBarTime);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIfTimeShouldStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelTimer();
    }

    private void init() {
        Intent intent = getIntent();
        int position = intent.getIntExtra(PARAM_POSITION, 0);
        waypointId = intent.getIntExtra(PARAM_WAYPOINT_ID, 0);
        ArrayList<String> filepaths = intent.getStringArrayListExtra(PARAM_FILEPATHS);
        String baseUrl = intent.getStringExtra(PARAM_BASE_URL);

        final FullScreenImageAdapter adapter;
        // Waypoint id 0 loads images from the pictures path, any other id from the Raetsel path.
        if (waypointId.equals(0)) {
            adapter = new FullScreenImageAdapter(getSupportFragmentManager(), this, filepaths, baseUrl, Constants.PATH_PICTURES);
        } else {
            adapter = new FullScreenImageAdapter(getSupportFragmentManager(), this, filepaths, baseUrl, Constants.PATH_RAETSEL);
        }
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Every scroll callback reports its position to the adapter, not only completed
                // page selections.
                adapter.pageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageSelected(final int position) {
            }
        });
        // The saved position is applied only when it does not exceed the adapter's count.
        if (adapter.getCount() >= position) {
            viewPager.setCurrentItem(position);
        }
    }

    private void checkIfTimeShouldStart() {
        // Unknown waypoint: no timer and the seekbar stays as it is.
        WaypointDB currentWaypoint = QuestListPreference.INSTANCE.getWaypoint(waypointId);
        if (currentWaypoint == null) {
            return;
        }
        // Requires a positive time limit, a recorded check-in and no timer already running.
        if (currentWaypoint.getAnswerTimeLimit() > 0 && currentWaypoint.getCheckInTimeStamp() > 0 && timerIsRunning.get() == false) {

            long startTime = currentWaypoint.getCheckInTimeStamp();
            // The limit is in seconds; e.g. 60 gives 60000 ms, then 60300 ms after the margin
            // below.
            long maxTime = currentWaypoint.getAnswerTimeLimit() * 1000;
            // Stopper schon auch wenn die Zeit nur noch 300ms beträgt, da nicht anzunehmen ist,
            // dass der Spieler noch gerade 300ms hat => wäre ein zu hoher Zufallsfaktor
            maxTime = maxTime + 300;
            setUpSeekbar(questSeekBar, questSeekBarText, maxTime);
            setUpCountdownTimer(maxTime, questSeekBar, currentWaypoint);
            // Server time minus check-in, e.g. 20000 ms elapsed with a 60300 ms limit starts the
            // timer with 40300 ms left.
            long passedTime = EventPreference.getInstance().getCurrentServerTimeStamp(this) - startTime;

            // When the limit has already passed, the timer is built but not started and the
            // seekbar is not shown.
            if (passedTime < maxTime) {
                if (cdTimer != null) {
                    cdTimer.startWithPassedTime(passedTime);
                }
                timerIsRunning.set(true);
                if (seekbarView != null) {
                    seekbarView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setUpSeekbar(SeekBarWithText seekBar, TextView timeText, long maxTime) {
        // SeekBar max is an int, so larger millisecond values are clamped to Integer.MAX_VALUE.
        if (maxTime > Integer.MAX_VALUE) {
            seekBar.setMax(Integer.MAX_VALUE);
        } else {
            seekBar.setMax((int) maxTime);
        }
        seekBar.setTextView(timeText);
        // Returning true consumes every touch, so the user cannot drag the time bar.
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void setUpCountdownTimer(long millisInFuture, final SeekBarWithText questSeekBar, final WaypointDB currentWaypoint) {
        // An existing timer is reused; cancelTimer clears the field, so each resume after a pause
        // builds a new one.
        if (cdTimer != null) {
            return;
        }
        cdTimer = new FlexibleTimer(millisInFuture, Quest.COUNT_DOWN_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Progress shows the remaining milliseconds, so the bar shrinks toward 0.
                questSeekBar.setProgress((int) millisUntilFinished);
                // The timer stops as soon as the waypoint captured at setup is no longer active.
                if (!currentWaypoint.getStatus().equals(WaypointStatus.aktiv)) {
                    cancelTimer();
                }
            }

            @Override
            public void onFinish() {
                questSeekBar.setProgress(0);
                cancelTimer();
            }
        };
    }

    /**
     * Can be called with no timer; it always resets the running flag and hides the seekbar so the
     * next onResume can start again.
     */
    private void cancelTimer() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        timerIsRunning.set(false);
        if (seekbarView != null) {
            seekbarView.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getActivityTitle() {
        // Returning null leaves the header title text unchanged.
        return null;
    }
}
