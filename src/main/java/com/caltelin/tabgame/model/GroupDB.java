package com.caltelin.tabgame.model;

/**
 * A waypoint's group and the action it runs for.
 */
public class GroupDB {
	private int groupId;
	private GroupActionDB target;

	public int getGroupId() {
		return groupId;
	}

	/** The group's action, or null when it has none. */
	public GroupActionDB getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return "GroupDB{groupId=" + groupId + ", target=" + target + "}";
	}
}
