package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Launcher: opens the home screen with the extras it was started with, then closes. */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, Player.class);
		// Without extras, the home screen starts with a bare intent.
		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		// Closed at once, so Back does not return here.
		finish();
	}
}
