package com.caltelin.tabgame;

/** Relative folder names, used both below the private folder and below the server's base URL. */
public final class Constants {
	/**
	 * Each name ends in "/" so that a file name can be appended directly.
	 */
	public static final String PATH_PICTURES = "pictures/";
	public static final String PATH_RAETSEL = "raetsel/";
	public static final String PATH_COINS = "coins/";

	private Constants() {
	}
}
