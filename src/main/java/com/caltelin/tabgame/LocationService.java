/*
 * Provider fixes reach bound screens through one shared listener set. A screen binds, gets the
 * service through LocalBinder, and adds its Consumer. onBind starts the GPS and network updates
 * and onUnbind stops them, so the updates run only while some client is bound. onLocationChanged
 * stores each fix before passing it on, so getLastLocation returns the newest one.
 */
package com.caltelin.tabgame;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The app's location service: while bound it follows the GPS and network providers, keeps the
 * last fix and hands each new fix to its listeners (the bound screens).
 */
public class LocationService extends Service implements LocationListener {

	private static final String LOG_TAG = LocationService.class.getSimpleName();
	/**
	 * Passed to requestLocationUpdates: at least 2000 ms and 1 metre between updates from each
	 * provider.
	 */
	private static final long MIN_TIME = 2000;
	private static final float MIN_DISTANCE = 1f;

	public class LocalBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * A set, so adding the same consumer twice keeps one entry. Insertion order decides the order
	 * of calls.
	 */
	private final Set<Consumer<Location>> listeners = new LinkedHashSet<>();
	private Location lastLocation;

	@Override
	public IBinder onBind(Intent intent) {
		LocationManager manager = getLocationManager();
		if (manager != null) {
			// Each provider is tried on its own, so a missing or refused provider does not stop
			// the other.
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				try {
					if (manager.getAllProviders().contains(provider)) {
						// Updates come on the main looper, so listeners run on the main thread,
						// where screens may change views.
						manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// SecurityException comes without location permission.
					// IllegalArgumentException comes for an unusable provider.
					Log.e(LOG_TAG, "no location updates from " + provider, e);
				}
			}
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LocationManager manager = getLocationManager();
		if (manager != null) {
			manager.removeUpdates(this);
		}
		// False asks for no onRebind call when clients bind again.
		return false;
	}

	/** The last fix, else the providers' last known one, else null. */
	public Location getLastLocation() {
		// Once a fix is stored, the providers are no longer asked. GPS's cached fix is preferred
		// over the network one.
		if (lastLocation == null) {
			LocationManager manager = getLocationManager();
			try {
				if (manager != null) {
					lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (lastLocation == null) {
						lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// Without permission this returns whatever was found before the exception,
				// possibly null.
				Log.e(LOG_TAG, "", e);
			}
		}
		return lastLocation;
	}

	public void addListener(Consumer<Location> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<Location> listener) {
		listeners.remove(listener);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		// A copy, so a listener may add or remove listeners during the call, as a stopping screen
		// does.
		for (Consumer<Location> listener : new ArrayList<>(listeners)) {
			listener.accept(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
}
