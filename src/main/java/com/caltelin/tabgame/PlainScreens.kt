/*
 * The home screen opens these titled screens. PlainScreen gives each the same plain layout and a
 * footer shown for default branding. Most subclasses differ only in their title string. QuestList
 * fills the layout's list, and OperatorCall and Chat clear counters kept by the socket singleton
 * whenever they come to the front.
 */
package com.caltelin.tabgame

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.caltelin.tabgame.activities.DefaultBackgroundActivity
import com.caltelin.tabgame.websockets.WebSocketMaster

/**
 * The screens that the home screen only opens: each shows the header with its title and one text.
 */
abstract class PlainScreen(private val titleId: Int) : DefaultBackgroundActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The setContentView override in DefaultBackgroundActivity also sets the window background
        // and the footer visibility.
        setContentView(R.layout.activity_plain)
    }

    override fun getActivityTitle(): String = getString(titleId)

    override fun getVisibilityOfFooterForDefaultBranding(): Int = View.VISIBLE
}

class BriefingScreen : PlainScreen(R.string.screens_title_briefing)

/** The event's waypoints by number, with a hidden one once checked in; a tap opens it in Quest. */
class QuestList : PlainScreen(R.string.screens_title_quest_list) {
    override fun onResume() {
        super.onResume()
        // Hidden waypoints appear only once checked in, a timestamp above 0. Numbers 3 hidden and
        // unchecked, 1 and 2 give the list 1, 2.
        val waypoints = TabtourApp.getWaypointBox().all.filter { !it.isHidden || it.checkInTimeStamp > 0 }
            .sortedBy { it.wegpunktNummer }
        val list = findViewById<ListView>(R.id.plainList)
        // With no waypoints left, the plain text view shows in place of the list.
        list.emptyView = findViewById(R.id.plainText)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, waypoints.map { it.title })
        // The position indexes the same filtered, sorted list that built the adapter. The list is
        // rebuilt on each resume, so check-ins made in Quest show on return.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, Quest::class.java)
                .putExtra(Quest.PARAM_IN_WAYPOINT_ID, waypoints[position].waypointId)
                .putExtra(Quest.PARAM_WAYPOINT_IS_HIDDEN, waypoints[position].isHidden))
        }
    }
}

class Tutorial : PlainScreen(R.string.screens_title_tutorial)

class Highscore : PlainScreen(R.string.screens_title_highscore)

class Profile : PlainScreen(R.string.screens_title_profile)

class Imprint : PlainScreen(R.string.screens_title_imprint)

class StatisticsSingleTeam : PlainScreen(R.string.screens_title_statistics)

class TGMap : PlainScreen(R.string.screens_title_map) {
    companion object {
        /** The map's zoom, kept between openings; 0 lets the map choose. */
        @JvmField
        var currentZoomLevel = 0f
    }
}

class Events : PlainScreen(R.string.screens_title_events)

class OperatorCall : PlainScreen(R.string.screens_title_operator_call) {
    override fun onResume() {
        super.onResume()
        // Opening this screen sets to zero the missed-call count that showMissedOpcalls displays.
        WebSocketMaster.getInstance().resetMissedOpcalls()
    }
}

class Chat : PlainScreen(R.string.screens_title_chat) {
    override fun onResume() {
        super.onResume()
        // Opening the chat sets to zero the unread count that showChatNotification displays.
        WebSocketMaster.getInstance().resetUnread()
    }
}
