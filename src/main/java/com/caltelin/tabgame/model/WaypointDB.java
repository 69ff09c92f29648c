package com.caltelin.tabgame.model;

import android.location.Location;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.enums.CheckInType;
import com.caltelin.tabgame.enums.WaypointStatus;
import com.caltelin.tabgame.ibeacon.IBeaconManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A waypoint (spot) of the event, read with Gson from the server's JSON (field names as there).
 * qrCheckInDone, distance and beaconDistance are kept on the device only.
 */
public class WaypointDB {
	/** An iBeacon waypoint can be checked in within this many metres of its beacon. */
	public static final double BEACON_RANGE = 3.5;

	private int waypointId;
	private int wegpunktNummer;
	private int stationNummer;
	private String title = "";
	private String text = "";
	private int points;
	private WaypointStatus status = WaypointStatus.inaktiv;
	private CheckInType checkInType = CheckInType.withGPS;
	/** Server time of the check-in in ms, 0 = not checked in. */
	private long checkInTimeStamp;
	/** Seconds to answer after the check-in, 0 = no limit. */
	private int answerTimeLimit;
	/** 0 = info spot without quest. */
	private long questId;
	private QuestDB quest;
	private List<String> descriptionSound = new ArrayList<>();
	private String afterAnswer = "";
	private String arRemoteId = "";
	private String qrCode = "";
	private String password = "";
	private boolean hidden;
	private boolean inGame = true;
	/**
	 * Stored as strings; updateDistance parses them, and a value that does not parse makes the
	 * distance -1.
	 */
	private String lat = "";
	private String lon = "";
	private int checkInRadius;
	private int beaconId;
	private List<String> pictures = new ArrayList<>();
	private GroupDB group;

	private boolean qrCheckInDone;
	private double distance = -1;
	private double beaconDistance = -1;

	public int getWaypointId() { return waypointId; }
	public int getWegpunktNummer() { return wegpunktNummer; }
	public int getStationNummer() { return stationNummer; }
	public String getTitle() { return title; }
	public String getText() { return text; }
	public int getPoints() { return points; }
	public WaypointStatus getStatus() { return status; }
	public CheckInType getCheckInType() { return checkInType; }
	public long getCheckInTimeStamp() { return checkInTimeStamp; }
	public void setQuestCheckinTime(long checkInTimeStamp) { this.checkInTimeStamp = checkInTimeStamp; }
	public int getAnswerTimeLimit() { return answerTimeLimit; }
	public long getQuestId() { return questId; }
	public QuestDB getQuest() { return quest; }
	public List<String> getDescriptionSound() { return descriptionSound; }
	public String getAfterAnswer() { return afterAnswer; }
	public String getArRemoteId() { return arRemoteId; }
	public String getQrCode() { return qrCode; }
	public String getPassword() { return password; }
	public boolean isHidden() { return hidden; }
	public boolean isInGame() { return inGame; }
	public String getLat() { return lat; }
	public String getLon() { return lon; }
	public int getCheckInRadius() { return checkInRadius; }
	public int getBeaconId() { return beaconId; }
	public List<String> getPictures() { return pictures; }

	/** The waypoint's group; an empty one (no target) when it has none. */
	public GroupDB getGroupDB() { return group != null ? group : new GroupDB(); }

	/** A scan or password for this waypoint was accepted; its check-in skips the scanner. */
	public boolean isQrCheckInDone() { return qrCheckInDone; }
	public void setQrCheckInDone(boolean qrCheckInDone) { this.qrCheckInDone = qrCheckInDone; }

	/** Metres from here, -1 when unknown. */
	public double getDistance() { return distance; }
	/**
	 * 0 counts as a valid reading.
	 */
	public boolean isValidBeaconDistance() { return beaconDistance >= 0; }
	public void setBeaconDistance(double beaconDistance) { this.beaconDistance = beaconDistance; }

	/**
	 * An iBeacon waypoint with a beacon reading takes the distance to its beacon. Otherwise the GPS
	 * distance from location to lat/lon; null keeps the old distance.
	 */
	public void updateDistance(Location location) {
		if (checkInType == CheckInType.withIBeacon) {
			// A negative reading falls through to the GPS distance below.
			beaconDistance = IBeaconManager.getInstance(TabtourApp.getAppContext()).getDistanceToBluLoc(this);
			if (isValidBeaconDistance()) {
				distance = beaconDistance;
				return;
			}
		}
		// Without a fix the distance keeps its last value, which may still be an earlier beacon
		// reading.
		if (location == null) {
			return;
		}
		try {
			// distanceBetween writes the metres into results[0].
			float[] results = new float[1];
			// Trimmed first, so spaces around the stored numbers still parse.
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()), results);
			distance = results[0];
		} catch (NumberFormatException e) {
			distance = -1;
		}
	}

	/** "1,2 km" or "35 m" (German decimal comma), "-" when unknown. */
	public String getDistanceFromHereAsGermanString() { return distance < 0 ? "-" : toGermanDistance(distance); }

	/**
	 * The distance within which a check-in is allowed, e.g. "50 m": the check-in radius, or for an
	 * iBeacon waypoint the beacon range unless ignoreBeacon.
	 */
	public String getCurrentRange(boolean ignoreBeacon) {
		if (checkInType == CheckInType.withIBeacon && !ignoreBeacon) {
			// For example, 3.5 gives "3,5 m" with the German decimal comma.
			return String.format(Locale.GERMAN, "%.1f m", BEACON_RANGE);
		}
		// checkInRadius is whole metres: 50 gives "50 m", and 1500 gives "1,5 km".
		return toGermanDistance(checkInRadius);
	}

	private static String toGermanDistance(double metres) {
		if (metres >= 1000) {
			// For example, 1234 m gives "1,2 km". 999.6 m stays below this check and rounds to
			// "1000 m".
			return String.format(Locale.GERMAN, "%.1f km", metres / 1000);
		}
		return Math.round(metres) + " m";
	}

	@Override
	public String toString() {
		return "WaypointDB{id=" + waypointId + ", nr=" + wegpunktNummer + ", title=" + title + ", status=" + status
				+ ", checkInType=" + checkInType + ", questId=" + questId + ", hidden=" + hidden + "}";
	}
}
