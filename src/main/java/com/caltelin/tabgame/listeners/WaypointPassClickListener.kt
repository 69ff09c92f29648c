package com.caltelin.tabgame.listeners

import android.util.Log
import android.view.View
import com.caltelin.tabgame.Quest
import com.caltelin.tabgame.exceptions.UseCaseControllerException
import com.caltelin.tabgame.usecasecontroller.solveinfocontroller.WaypointPassController

/** Info spot (no quest): passes the waypoint; there is no answer, so time up passes too. */
class WaypointPassClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    override fun onClick(v: View) {
        pass()
    }

    /**
     * Overrides the base, which would send an empty answer instead.
     */
    override fun timeIsUp() {
        pass()
    }

    private fun pass() {
        try {
            WaypointPassController(quest, waypointId).execute()
        } catch (e: UseCaseControllerException) {
            Log.e("WaypointPassClick", "", e)
        }
    }
}
