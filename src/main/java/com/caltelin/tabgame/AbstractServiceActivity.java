package com.caltelin.tabgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.caltelin.tabgame.enums.CheckInType;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.ibeacon.bleScanner.BleError;
import com.caltelin.tabgame.model.GroupActionDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.timer.FlexibleTimer;
import com.caltelin.tabgame.websockets.WebSocketMaster;
import com.espoto.client.responses.ErrorResponse;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Base screen bound to the location service while started; listener of the beacon scanner, the
 * socket and the event and group action timers.
 */
public abstract class AbstractServiceActivity extends AbstractContentActivity implements ServiceConnection,
		IBeaconManager.IBeaconsListener, WebSocketMaster.SocketMessageListener {

	private static final String LOG_TAG = AbstractServiceActivity.class.getSimpleName();
	/** Socket message type: a combat spot was solved by another team; the waypoint list is reloaded. */
	public static final String MESSAGE_COMBAT_SPOT = "combat";
	/** App-wide timers; on their end they notify the current screen. */
	private static FlexibleTimer eventTimer, groupActionTimer;

	/**
	 * askForGps does nothing until a subclass sets this; it clears the flag on every call, so each
	 * setting allows at most one dialog.
	 */
	protected boolean shouldAskForGps = false;
	protected boolean isAppClosing = false;

	private LocationService locationService;
	private boolean bound;
	/**
	 * Null when no screen waits for the list; a combat message still reloads the list.
	 */
	private IWaypointResponseCallback waypointListResponseClb;
	/**
	 * Kept in a field so that onStop removes the same instance that was added; the service keeps
	 * its listeners in a set.
	 */
	private final Consumer<Location> locationListener = new Consumer<Location>() {
		@Override
		public void accept(Location location) {
			onUpdateDistance(location);
		}
	};
	/** Forwards only a connection that has a service name and binder; one without a binder is ignored. */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (name != null && service != null) {
				AbstractServiceActivity.this.onServiceConnected(name, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AbstractServiceActivity.this.onServiceDisconnected(name);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Only a successful bind sets bound; onStop unbinds only then, since unbindService throws
		// for a connection that is not bound.
		bound = bindService(new Intent(this, LocationService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The service can stay bound by another screen, so the listener is removed here, before
		// unbinding.
		if (locationService != null) {
			locationService.removeListener(locationListener);
			locationService = null;
		}
		if (bound) {
			bound = false;
			unbindService(connection);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the resumed screen hears the scan intervals; registering twice keeps one entry.
		IBeaconManager.getInstance(this).registerIBeaconsListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IBeaconManager.getInstance(this).unregisterIBeaconsListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A listener added by registerSocketMessageListener stays registered until the screen is
		// destroyed.
		WebSocketMaster.getInstance().unregisterListener(this);
	}

	// region location

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A binder of another type is ignored; getCurrentLocation then keeps returning null.
		if (service instanceof LocationService.LocalBinder) {
			locationService = ((LocationService.LocalBinder) service).getService();
			locationService.addListener(locationListener);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		locationService = null;
	}

	/** The location service's last fix, else null. */
	public Location getCurrentLocation() {
		return locationService == null ? null : locationService.getLastLocation();
	}

	/** Called on each new fix (and with null after a beacon scan interval, by Quest). */
	protected void onUpdateDistance(Location location) {
	}

	/** Asks once to switch location on when it is off. */
	protected void askForGps() {
		if (!shouldAskForGps) {
			return;
		}
		// Cleared before the provider check, so a later call asks nothing even if GPS is switched
		// off afterwards.
		shouldAskForGps = false;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without a location manager, or with GPS on, no dialog is shown.
		if (manager == null || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		Util.showDialogSafe(new AlertDialog.Builder(this)
				.setMessage(R.string.gps_ask_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create());
	}

	// endregion

	// region beacons

	/** Starts the beacon scan loop when a waypoint is checked in by iBeacon. */
	protected void startIBeaconLoop() {
		// The first waypoint checked in by iBeacon is enough; without one, no scan starts. Silent
		// mode only logs a missing adapter.
		for (WaypointDB waypoint : TabtourApp.getWaypointBox().getAll()) {
			if (waypoint.getCheckInType() == CheckInType.withIBeacon) {
				IBeaconManager manager = IBeaconManager.getInstance(this);
				manager.registerIBeaconsListener(this);
				manager.startScanLoop(true);
				return;
			}
		}
	}

	@Override
	public void scanIntervalStopped() {
	}

	@Override
	public void scannerNotAvailable() {
		Log.w(LOG_TAG, "no beacon scanner");
	}

	@Override
	public void initializationFailed(BleError error) {
		Log.w(LOG_TAG, "beacon scanner failed: " + error);
	}

	// endregion

	// region socket

	protected void registerSocketMessageListener(WebSocketMaster.SocketMessageListener listener) {
		WebSocketMaster.getInstance().registerListener(listener);
	}

	@Override
	public void onTextMessage(JSONObject message) {
		// A message without a type, or of another type, is ignored.
		if (message != null && MESSAGE_COMBAT_SPOT.equals(message.optString("type"))) {
			QuestListPreference.INSTANCE.retrieveWaypointList(this, LoadingBehavior.AlwaysLoad, new IWaypointResponseCallback() {
				@Override
				public void onWaypointListRetrieved() {
					if (waypointListResponseClb != null) {
						waypointListResponseClb.onWaypointListRetrieved();
					}
					// Only after a successful reload; an error is only passed on to the set
					// callback.
					combatSpotHasBeenSolvedBySomeone();
				}

				@Override
				public void errorRetrievingWaypointList(ErrorResponse errorResponse) {
					if (waypointListResponseClb != null) {
						waypointListResponseClb.errorRetrievingWaypointList(errorResponse);
					}
				}
			});
		}
	}

	/** The callback told when a waypoint list update arrives. */
	protected void setWaypointListResponseClb(IWaypointResponseCallback clb) {
		waypointListResponseClb = clb;
	}

	public void combatSpotHasBeenSolvedBySomeone() {
	}

	/** Unread chat and operator-call messages on the chat menu entry, when the layout has it. */
	protected void showChatNotification() {
		showCount(R.id.homeMenuChatCount, WebSocketMaster.getInstance().getUnreadCount());
	}

	/** Missed operator calls on the operator-call menu entry, when the layout has it. */
	protected void showMissedOpcalls() {
		showCount(R.id.homeMenuOpcallCount, WebSocketMaster.getInstance().getMissedOpcalls());
	}

	private void showCount(int viewId, int count) {
		View view = findViewById(viewId);
		if (view instanceof TextView) {
			((TextView) view).setText(String.valueOf(count));
			// A count of 0 hides the badge; the text is set anyway.
			view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	// endregion

	// region timers

	/**
	 * Sets the app-wide timers to the event's next start or end and to the nearest end of an
	 * active group action; each tells the current screen when it runs out.
	 */
	protected void checkEventTimer() {
		EventResponse event = EventPreference.getInstance().getEventResponse(this);
		// Server time, not the device clock, so that the timers match the event's times.
		long now = EventPreference.getInstance().getCurrentServerTimeStamp(this);
		// Stays 0 without an event or after its end; then next - now is not positive and no timer
		// runs.
		long next = 0;
		if (event != null) {
			if (event.getStartTime() > now) {
				next = event.getStartTime();
			} else if (event.getEndTime() > now) {
				next = event.getEndTime();
			}
		}
		// One timer for the whole app; restartTimer cancels the old one, so calls from several
		// screens never stack. Example: start 120000 after now gives a 120000 ms timer; when it
		// ends, this runs again and aims at the end time.
		eventTimer = restartTimer(eventTimer, next - now, true);

		// MAX_VALUE means no active action ends in the future; it becomes 0, so no timer.
		long nextGroupEnd = Long.MAX_VALUE;
		for (GroupActionDB action : TabtourApp.getGroupActionBox().getAll()) {
			if (action.isActive() && action.getEndTime() > now) {
				nextGroupEnd = Math.min(nextGroupEnd, action.getEndTime());
			}
		}
		groupActionTimer = restartTimer(groupActionTimer, nextGroupEnd == Long.MAX_VALUE ? 0 : nextGroupEnd - now, false);
	}

	private static FlexibleTimer restartTimer(FlexibleTimer old, long millis, final boolean isEventTimer) {
		if (old != null) {
			old.cancel();
		}
		// Nothing to wait for; the old timer is already cancelled and the field becomes null.
		if (millis <= 0) {
			return null;
		}
		// The interval equals the length, so only the finish matters.
		FlexibleTimer timer = new FlexibleTimer(millis, millis) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Goes to the screen that is current when the timer ends, not to the one that set
				// it. Without such a screen the timers are not set again until checkEventTimer
				// runs next.
				Activity activity = TabtourApp.getCurrentActivity();
				if (activity instanceof AbstractServiceActivity) {
					AbstractServiceActivity screen = (AbstractServiceActivity) activity;
					if (isEventTimer) {
						screen.onEventTimerFinish();
					} else {
						screen.onGroupActionCountDown();
					}
					// Sets both timers again, e.g. from the event's start to its end.
					screen.checkEventTimer();
				}
			}
		};
		timer.start();
		return timer;
	}

	/** The event started or ended. */
	public void onEventTimerFinish() {
		checkFinishText();
	}

	/** A group action ran out. */
	public void onGroupActionCountDown() {
	}

	/** Shows the event's finish text once, when the event is over. */
	protected void checkFinishText() {
		EventPreference preference = EventPreference.getInstance();
		EventResponse event = preference.getEventResponse(this);
		// No end time, text already shown, or event not over yet: nothing to do.
		if (event == null || event.getEndTime() <= 0 || preference.isFinishTextDisplayed(this)
				|| preference.getCurrentServerTimeStamp(this) < event.getEndTime()) {
			return;
		}
		// The flag is set before the text check, so an empty finish text also counts as shown.
		preference.setFinishTextDisplayed(this, true);
		String text = event.getFinishText();
		if (text != null && !text.isEmpty()) {
			Util.showAlertOkay(this, text, getString(R.string.finish_text_title));
		}
	}

	// endregion

	protected void terminate() {
		// Set before finishAffinity, so the screens being finished can already see it.
		isAppClosing = true;
		finishAffinity();
	}
}
