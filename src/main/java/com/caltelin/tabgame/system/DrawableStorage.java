package com.caltelin.tabgame.system;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.enums.WaypointStatus;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.response.EventCoinsResponse;
import com.espoto.client.download.IServerFile;
import com.espoto.core.utils.UtilStorage;

import java.io.File;

/**
 * Waypoint icons: the built-in icon of each status, or an event's custom coin. A custom coin is
 * the file coins/&lt;status name&gt;.png in the private folder (e.g. coins/geloest.png), downloaded
 * from the event's coin list.
 */
public final class DrawableStorage {

	public static final String KEY_ACTIVE = "wp_active";
	public static final String KEY_INACTIVE = "wp_inactive";
	public static final String KEY_SOLVED = "wp_solved";
	public static final String KEY_FAILED = "wp_failed";

	private DrawableStorage() {
	}

	/** The custom coin's name when that coin is stored, else the key of the built-in icon. */
	public static String getWaypointImageKey(WaypointDB waypoint) {
		if (waypoint != null && waypoint.getStatus() != null) {
			String coin = waypoint.getStatus().name();
			if (new File(UtilStorage.getPrivateDir() + Constants.PATH_COINS + coin + ".png").exists()) {
				return coin;
			}
		}
		return getBuiltInKey(waypoint);
	}

	/** The drawable of a built-in key, -1 for a custom coin key. */
	public static int getWaypointDrawableId(String key) {
		if (KEY_ACTIVE.equals(key)) {
			return R.drawable.wp_icon_active;
		} else if (KEY_INACTIVE.equals(key)) {
			return R.drawable.wp_icon_inactive;
		} else if (KEY_SOLVED.equals(key)) {
			return R.drawable.wp_icon_solved;
		} else if (KEY_FAILED.equals(key)) {
			return R.drawable.wp_icon_failed;
		}
		return -1;
	}

	/** The built-in icon, shown while or instead of a custom coin. */
	public static int getWaypointFallbackDrawableId(WaypointDB waypoint) {
		return getWaypointDrawableId(getBuiltInKey(waypoint));
	}

	public static boolean areAllCustomCoinsLoaded(EventCoinsResponse response) {
		for (IServerFile coin : response.getCoinsList()) {
			if (!coin.getLocalFile().exists()) {
				return false;
			}
		}
		return true;
	}

	private static String getBuiltInKey(WaypointDB waypoint) {
		WaypointStatus status = waypoint == null ? null : waypoint.getStatus();
		if (status == null) {
			return KEY_INACTIVE;
		}
		switch (status) {
			case aktiv:
				return KEY_ACTIVE;
			case geloest:
				return KEY_SOLVED;
			case versemmelt:
				return KEY_FAILED;
			default:
				return KEY_INACTIVE;
		}
	}
}
