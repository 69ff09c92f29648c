package com.caltelin.tabgame.ibeacon.dataService.model;

/** A beacon seen by the scanner: its id (the iBeacon minor) and its last distance in metres (-1: not seen). */
public class BlBluloc {

	private final int id;
	private double lastKnownDistance = -1;

	public BlBluloc(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public double getLastKnownDistance() {
		return lastKnownDistance;
	}

	public void setLastKnownDistance(double lastKnownDistance) {
		this.lastKnownDistance = lastKnownDistance;
	}
}
