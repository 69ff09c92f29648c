package com.caltelin.tabgame.system;

import com.espoto.client.interfaces.IUseCase;

/** The server calls of the app, each with its path below the base URL. */
public enum UseCase implements IUseCase {
	LOGIN("login"),
	GET_EVENT("event"),
	GET_EVENT_BY_QR("event_by_qr"),
	GET_WAYPOINTS("waypoints"),
	CHECK_IN("checkin"),
	SOLVE("solve"),
	PASS("pass"),
	TEAM_INFO("team_info"),
	GETUSER("user"),
	GET_CUSTOM_COINS("coins"),
	GETBRANDINGFILES("branding_files"),
	GETOFFLINEFILES("offline_files"),
	UPLOAD_GALLERY("gallery"),
	// only the use case of file downloads, never posted
	GET_VIDEO_FILE("files");

	private final String path;

	UseCase(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}
}
