package com.caltelin.tabgame.activities;

import android.view.View;

import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.R;

/**
 * Puts the default background on the screen and the branding visibility on the footer of layouts
 * that have one.
 */
public abstract class DefaultBackgroundActivity extends AbstractServiceActivity {

	protected abstract int getVisibilityOfFooterForDefaultBranding();

	/**
	 * Subclasses override this to use another background.
	 */
	protected int getDefaultBackgroundDrawableId() {
		return R.drawable.back_default2;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The background is set again on every setContentView, after the layout.
		getWindow().setBackgroundDrawableResource(getDefaultBackgroundDrawableId());
		// Layouts without a footer skip the branding visibility.
		View footer = findViewById(R.id.footer);
		if (footer != null) {
			footer.setVisibility(getVisibilityOfFooterForDefaultBranding());
		}
	}
}
