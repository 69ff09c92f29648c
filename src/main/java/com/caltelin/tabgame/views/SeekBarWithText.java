package com.caltelin.tabgame.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** Countdown bar: the progress is the time left in ms, shown as "m:ss" in the given text view. */
public class SeekBarWithText extends SeekBar {

    private TextView textView;

    public SeekBarWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The super constructor sets a progress before textView exists.
        if (textView != null) {
            textView.setText(getTimeText(progress));
        }
    }

    /** 90000 -> "1:30". */
    public static String getTimeText(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
