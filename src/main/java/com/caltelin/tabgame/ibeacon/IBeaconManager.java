package com.caltelin.tabgame.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.caltelin.tabgame.ibeacon.bleScanner.BleError;
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc;
import com.caltelin.tabgame.model.WaypointDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for iBeacons with Bluetooth LE in intervals and keeps the distance of each beacon seen in
 * the last interval. Needs BLUETOOTH_SCAN (Android 12+), or BLUETOOTH/BLUETOOTH_ADMIN and
 * ACCESS_FINE_LOCATION before.
 */
public class IBeaconManager {

	public interface IBeaconsListener {
		void scanIntervalStopped();

		void scannerNotAvailable();

		void initializationFailed(BleError error);
	}

	private static final String LOG_TAG = IBeaconManager.class.getSimpleName();
	/**
	 * 4000 ms of scanning, then a 1000 ms pause: a cycle of about 5 s, each ending with
	 * scanIntervalStopped.
	 */
	private static final long SCAN_TIME = 4000;
	private static final long PAUSE_TIME = 1000;
	/**
	 * Apple's Bluetooth company id; iBeacon frames sit in its manufacturer data.
	 */
	private static final int APPLE_ID = 0x004C;
	private static IBeaconManager instance;

	private final Context context;
	/**
	 * Intervals and listener calls run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<IBeaconsListener> listeners = new ArrayList<>();
	/**
	 * Keyed by minor only, so beacons that differ only in uuid or major share one entry.
	 */
	private final SparseArray<BlBluloc> bluLocs = new SparseArray<>();
	private BluetoothLeScanner scanner;
	private boolean running;
	private boolean silent;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			readBeacon(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				readBeacon(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(LOG_TAG, "scan failed: " + errorCode);
			// Stopped before the report, so no further interval restarts the failing scan.
			stopScanning();
			fail(BleError.SCAN_FAILED);
		}
	};

	private final Runnable intervalEnd = new Runnable() {
		@Override
		public void run() {
			stopScanner();
			// The loop works on a copy, so a listener may unregister during the call.
			for (IBeaconsListener listener : new ArrayList<>(listeners)) {
				listener.scanIntervalStopped();
			}
			// After stopScanning, running is false and no next interval is posted.
			if (running) {
				handler.postDelayed(intervalStart, PAUSE_TIME);
			}
		}
	};

	private final Runnable intervalStart = new Runnable() {
		@Override
		public void run() {
			scanInterval();
		}
	};

	private IBeaconManager(Context context) {
		// The application context, so the singleton holds no screen.
		this.context = context.getApplicationContext();
	}

	public static synchronized IBeaconManager getInstance(Context context) {
		// a new application context gets a new manager
		if (instance == null || context != null && instance.context != context.getApplicationContext()) {
			instance = new IBeaconManager(context);
		}
		return instance;
	}

	public void registerIBeaconsListener(IBeaconsListener listener) {
		// Duplicates are ignored, so registering in onResume and in startIBeaconLoop leaves one
		// entry.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterIBeaconsListener(IBeaconsListener listener) {
		listeners.remove(listener);
	}

	/** The beacons seen so far by id; a distance <= 0 means not seen in the last interval. */
	public SparseArray<BlBluloc> getBluLocs() {
		return bluLocs;
	}

	/**
	 * Starts scanning in intervals until stopScanning. silent: a missing or disabled adapter is
	 * only logged instead of told to the listeners.
	 */
	public void startScanLoop(boolean silent) {
		// Stopped first, so a second start does not run two loops at once.
		stopScanning();
		this.silent = silent;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			Log.w(LOG_TAG, "no Bluetooth adapter");
			if (!silent) {
				for (IBeaconsListener listener : new ArrayList<>(listeners)) {
					listener.scannerNotAvailable();
				}
			}
			return;
		}
		if (!adapter.isEnabled()) {
			// A disabled adapter is reported through fail, which follows silent; running stays
			// false.
			fail(BleError.BLUETOOTH_NOT_ENABLED);
			return;
		}
		scanner = adapter.getBluetoothLeScanner();
		// Set before the first interval, so intervalEnd posts the next one.
		running = true;
		scanInterval();
	}

	public void stopScanning() {
		running = false;
		// Both runnables are removed, so a pending one cannot restart the loop.
		handler.removeCallbacks(intervalStart);
		handler.removeCallbacks(intervalEnd);
		stopScanner();
	}

	/** The distance to the waypoint's beacon in metres, or -1 without a reading; also stored in the waypoint. */
	public double getDistanceToBluLoc(WaypointDB waypoint) {
		BlBluloc bluLoc = bluLocs.get(waypoint.getBeaconId());
		// During the pause, the last interval's readings stay; the next interval resets them to
		// -1.
		double distance = bluLoc == null || bluLoc.getLastKnownDistance() < 0 ? -1 : bluLoc.getLastKnownDistance();
		waypoint.setBeaconDistance(distance);
		return distance;
	}

	private void scanInterval() {
		// readings of the last interval are outdated
		for (int i = 0; i < bluLocs.size(); i++) {
			// A beacon not seen in this interval reads -1 again.
			bluLocs.valueAt(i).setLastKnownDistance(-1);
		}
		try {
			// Without a scanner, the intervals still run and listeners still get
			// scanIntervalStopped.
			if (scanner != null) {
				scanner.startScan(scanCallback);
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "", e);
			// running is false and no intervalEnd is posted, so the loop ends here.
			running = false;
			fail(BleError.PERMISSION_DENIED);
			return;
		}
		handler.postDelayed(intervalEnd, SCAN_TIME);
	}

	private void stopScanner() {
		try {
			if (scanner != null) {
				scanner.stopScan(scanCallback);
			}
		} catch (SecurityException | IllegalStateException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	private void fail(BleError error) {
		Log.w(LOG_TAG, "initialization failed: " + error);
		// Silent mode also hides scan failures, permission errors and a disabled adapter, not only
		// a missing adapter.
		if (!silent) {
			for (IBeaconsListener listener : new ArrayList<>(listeners)) {
				listener.initializationFailed(error);
			}
		}
	}

	/** iBeacon frame in Apple's manufacturer data: 0x02 0x15, uuid (16), major (2), minor (2), tx power (1). */
	private void readBeacon(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_ID);
		// 23 bytes: 2 header, 16 uuid, 2 major, 2 minor, 1 tx power; minor sits at 20..21, tx
		// power at 22.
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
			return;
		}
		// Big-endian, e.g. bytes 0x01 0x02 give minor 258.
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
		// Kept as a signed byte, so tx power stays negative, e.g. 0xC5 gives -59.
		int txPower = data[22];
		BlBluloc bluLoc = bluLocs.get(minor);
		if (bluLoc == null) {
			// A beacon's entry is made on first sight and never removed.
			bluLoc = new BlBluloc(minor);
			bluLocs.put(minor, bluLoc);
		}
		bluLoc.setLastKnownDistance(distance(result.getRssi(), txPower));
	}

	/** Log-distance path loss: tx power is the RSSI at 1 m. */
	private static double distance(int rssi, int txPower) {
		// Example: tx power -59 and RSSI -79 give 10^(20/20) = 10 m; an RSSI equal to tx power
		// gives 1 m.
		return Math.pow(10d, (txPower - rssi) / 20d);
	}
}
