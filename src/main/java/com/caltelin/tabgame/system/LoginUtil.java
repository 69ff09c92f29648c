package com.caltelin.tabgame.system;

import android.app.Activity;
import android.content.Intent;

import com.caltelin.tabgame.Login;

public final class LoginUtil {

	private LoginUtil() {
	}

	public static void startLoginActivity(Activity activity) {
		activity.startActivity(new Intent(activity, Login.class));
	}
}
