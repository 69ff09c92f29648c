package com.caltelin.tabgame.activities;

/** Base of the screens opened from the home screen that carry the event branding. */
public abstract class BrandableNestedActivity<T> extends DefaultBackgroundActivity {
}
