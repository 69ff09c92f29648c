package com.caltelin.tabgame.enums;

/** How a quest is solved (the server's "lsgType"). */
public enum QuestType {
	text, open, mc, open_mc, foto, video, voting, qr, ar
}
