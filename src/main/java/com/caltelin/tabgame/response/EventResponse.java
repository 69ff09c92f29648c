/*
 * Holds one event decoded from server JSON, either through the JsonObject constructor or by Gson
 * directly. In the Gson case the private no-arg constructor lets field initializers apply. fill
 * registers an InstanceCreator that hands back the existing object, so Gson writes into it instead
 * of building a new one. Fields absent from the JSON keep their initial values. PersonResponse and
 * PlayerInfoResponse reuse fill the same way.
 */
package com.caltelin.tabgame.response;

import com.espoto.client.interfaces.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;

/** An event as the server sends it (field names as in the JSON). Empty custom texts mean: use the app's default. */
public class EventResponse implements Response {
	private int id;
	private String name = "";
	private String qrCode = "";
	private boolean mainEvent;
	private boolean shouldLoadAllWP;
	/** Emergency picture, a file in pictures/. */
	private String evnotfallbild = "";
	private boolean chatsAllowed;
	private boolean chatsCanBeEdited;
	private boolean opCallsAllowed;
	private boolean galleryAllowed;
	private boolean offlineModeAvailable;
	private boolean downloadingOfflineDataAutomatically;
	private boolean branded;
	/**
	 * The only flag that defaults to true when the JSON omits it.
	 */
	private boolean showQuestDetailHeader = true;
	private boolean showTaskNr;
	private boolean demo;
	private boolean gpsDisabled;
	private String pointsName = "";
	private double lat;
	private double lon;
	/** ms; 0 = open. */
	private long startTime;
	/**
	 * ms. 0 or less means no end, as EventPreference checks it.
	 */
	private long endTime;
	/**
	 * The server clock at reply time, in ms. 0 means absent and leaves the stored offset
	 * unchanged.
	 */
	private long serverTime;
	/**
	 * 0 turns off timed refresh of the stored event.
	 */
	private int refreshMinutes;
	private String welcomeText = "";
	private String finishText = "";
	private String customInfo = "";
	private String customTasks = "";
	private String customMap = "";
	private String customHighScore = "";
	private String customTaskCheckIn = "";
	private String customTaskSolve = "";
	private String customTaskAAC = "";
	private String customTaskPass = "";
	private String customTaskName = "";

	/**
	 * Gives Gson an instance with the initializers applied when it decodes stored JSON.
	 */
	private EventResponse() {
	}

	public EventResponse(JsonObject json) {
		fill(this, json);
	}

	/** Reads json into the fields of an existing object with Gson; missing fields keep their defaults. */
	static <T> void fill(final T target, JsonObject json) {
		// The creator ignores the requested type and always returns target, so this Gson is good
		// for one call only and is built anew each time.
		Gson gson = new GsonBuilder().registerTypeAdapter(target.getClass(), (InstanceCreator<T>) type -> target).create();
		// The return value is target itself, so it is discarded.
		gson.fromJson(json, target.getClass());
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getQrCode() { return qrCode; }
	public boolean isMainEvent() { return mainEvent; }
	public boolean getShouldLoadAllWP() { return shouldLoadAllWP; }
	public String getEvnotfallbild() { return evnotfallbild; }
	public boolean getChatsAllowed() { return chatsAllowed; }
	public boolean getChatsCanBeEdited() { return chatsCanBeEdited; }
	public boolean getOpCallsAllowed() { return opCallsAllowed; }
	public boolean isGalleryAllowed() { return galleryAllowed; }
	public boolean isOfflineModeAvailable() { return offlineModeAvailable; }
	public boolean isDownloadingOfflineDataAutomatically() { return downloadingOfflineDataAutomatically; }
	public boolean isBranded() { return branded; }
	public boolean getShowQuestDetailHeader() { return showQuestDetailHeader; }
	public boolean getShowTaskNr() { return showTaskNr; }
	public boolean isDemo() { return demo; }
	public boolean isGpsDisabled() { return gpsDisabled; }
	public String getPointsName() { return pointsName; }
	public double getLat() { return lat; }
	public double getLon() { return lon; }
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }
	public long getServerTime() { return serverTime; }
	public int getRefreshMinutes() { return refreshMinutes; }
	public String getWelcomeText() { return welcomeText; }
	public String getFinishText() { return finishText; }
	public String getCustomInfo() { return customInfo; }
	public String getCustomTasks() { return customTasks; }
	public String getCustomMap() { return customMap; }
	public String getCustomHighScore() { return customHighScore; }
	public String getCustomTaskCheckIn() { return customTaskCheckIn; }
	public String getCustomTaskSolve() { return customTaskSolve; }
	public String getCustomTaskAAC() { return customTaskAAC; }
	public String getCustomTaskPass() { return customTaskPass; }
	public String getCustomTaskName() { return customTaskName; }
}
