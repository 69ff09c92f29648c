package com.caltelin.tabgame.listeners

import android.view.View
import com.caltelin.tabgame.Quest
import com.espoto.vidinoti.UtilsVidinoti

/** ar quests: opens the AR scanner for the quest's solution id; Quest sends a match itself. */
class QuestSolveARClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    override fun onClick(v: View) {
        // Without a stored quest the click does nothing.
        val arSolutionId: String = questDB?.arSolutionId ?: return
        UtilsVidinoti.startARScanner(quest, arSolutionId, false)
    }
}
