package com.caltelin.tabgame.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.caltelin.tabgame.Player;
import com.caltelin.tabgame.R;

/** The header's home button: back to the home screen, closing the screens above it. */
public class HeaderClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_home) {
			Context context = v.getContext();
			Intent intent = new Intent(context, Player.class);
			// CLEAR_TOP closes the activities above an existing Player, and SINGLE_TOP reuses that
			// Player instead of starting a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		}
	}
}
