package com.caltelin.tabgame.model;

/** The action a waypoint group runs for; while it is active its waypoints may be played. */
public class GroupActionDB {
	private int id;
	private boolean active;
	private long endTime;

	public int getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return "GroupActionDB{id=" + id + ", active=" + active + ", endTime=" + endTime + "}";
	}
}
