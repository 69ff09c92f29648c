package com.caltelin.tabgame.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.enums.VotingType;

/**
 * One row of a voting quest. The marks hold the row's state for every type: MC 0/1 (checked),
 * Thumbs 0 none, 1 up, 2 down, Smileys 0 none or 1..3, Stars 0..5.
 */
public class QuestVoting {
	private final String name;
	private int marks;
	private VotingType type = VotingType.MC;

	public QuestVoting(String solution) {
		this.name = solution;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		// Any mark counts as checked, so a down thumb or a single star is checked too.
		return marks > 0;
	}

	public void setChecked(boolean checked) {
		// Overwrites the marks with 0 or 1; for example, 4 stars become 1.
		marks = checked ? 1 : 0;
	}

	public int getMarks() {
		return marks;
	}

	public void setMarks(int marks) {
		this.marks = marks;
	}

	public void setType(VotingType type) {
		// null keeps the current type, which is MC by default.
		if (type != null) {
			// The marks are kept on a type change; addMark turns a mark above the new highest back
			// into 0.
			this.type = type;
		}
	}

	/** Next mark for the type, back to 0 after the highest. */
	public void addMark() {
		// For example, Smileys go 0, 1, 2, 3, 0, and Stars go from 5 back to 0.
		marks = marks >= maxMarks() ? 0 : marks + 1;
	}

	/** Stars count each star; the other types count 1 for a row that has a mark. */
	public int getVotes() {
		if (type == VotingType.Stars) {
			return marks;
		}
		// For example, 4 stars give 4 votes, and a down thumb gives 1.
		return marks > 0 ? 1 : 0;
	}

	public Drawable getDrawableByVote(Context context) {
		// Any other marks show the empty thumb.
		int id = marks == 1 ? R.drawable.vote_thumb_up : marks == 2 ? R.drawable.vote_thumb_down : R.drawable.vote_thumb_none;
		return ContextCompat.getDrawable(context, id);
	}

	/** The drawable of smiley number smiley (1..3): lit when it is the chosen one. */
	public Drawable getSmileyDrawableByVote(Context context, int smiley) {
		int id = R.drawable.vote_smiley_off;
		if (marks == smiley) {
			id = smiley == 1 ? R.drawable.vote_smiley_1 : smiley == 2 ? R.drawable.vote_smiley_2 : R.drawable.vote_smiley_3;
		}
		return ContextCompat.getDrawable(context, id);
	}

	private int maxMarks() {
		switch (type) {
			case Thumbs:
				return 2;
			case Smileys:
				return 3;
			case Stars:
				return 5;
			default:
				// MC and any other type have a single mark.
				return 1;
		}
	}
}
