package com.caltelin.tabgame.activities;

/** Base of the home screens (home and easy event selection), on the default background. */
public abstract class HomeBackgroundActivity extends DefaultBackgroundActivity {
}
