package com.caltelin.tabgame.listeners

import android.app.Activity
import android.content.Intent
import android.view.View
import com.caltelin.tabgame.Quest
import com.espoto.vidinoti.UtilsVidinoti
import com.espoto.vidinoti.models.EspotoQR

/** qr quests: the scanned code (without its prefix) is the answer. */
class QuestSolveQRClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    override fun onClick(v: View) {
        // The scanner is started here rather than by UtilsVidinoti.startQRScanner, so that the result
        // comes back to this listener and not to Quest's check-in handling.
        ResultFragment.start(quest, Intent(UtilsVidinoti.ACTION_SCAN_QR)) { data ->
            val raw = UtilsVidinoti.handleQRResult(UtilsVidinoti.REQUEST_QR, Activity.RESULT_OK, data)
            // An empty scan sends nothing, and a cancelled scan never reaches this point.
            if (!raw.isNullOrEmpty()) {
                sendAnswer(EspotoQR(quest, raw).basicQR, null)
            }
        }
    }
}
