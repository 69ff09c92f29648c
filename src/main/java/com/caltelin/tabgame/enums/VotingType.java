/*
 * The voting kinds. Enum.valueOf accepts only these exact, case-sensitive names.
 */
package com.caltelin.tabgame.enums;

public enum VotingType {
	MC, Thumbs, Smileys, Stars
}
