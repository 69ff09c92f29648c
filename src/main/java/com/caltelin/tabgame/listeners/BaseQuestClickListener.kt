package com.caltelin.tabgame.listeners

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Toast
import com.caltelin.tabgame.Quest
import com.caltelin.tabgame.R
import com.caltelin.tabgame.exceptions.UseCaseControllerException
import com.caltelin.tabgame.model.QuestDB
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.usecasecontroller.solvecontroller.SolveController
import java.io.File

/**
 * Solves the task of one waypoint on the Quest screen; a subclass per quest type. The answer goes to
 * the server through SolveController, which ends in quest.updateViewAfterSolving(id).
 */
abstract class BaseQuestClickListener(protected val waypointId: Int, protected val quest: Quest) : View.OnClickListener {

    /** The answer dialog while it is open (closed when the time is up). */
    protected var dialog: AlertDialog? = null

    /**
     * Read anew on every access, so it follows the latest stored waypoint; null when the waypoint
     * or its quest is missing.
     */
    protected val questDB: QuestDB?
        get() = QuestListPreference.getWaypoint(waypointId)?.quest

    /** The answer given so far, "" when there is none. */
    protected open fun answerSoFar(): String = ""

    /** The task's time ran out: the answer given so far is sent, or "" as a wrong one. */
    open fun timeIsUp() {
        val answer = answerSoFar()
        dialog?.dismiss()
        dialog = null
        // An empty answer is still sent here; only the OK buttons refuse one.
        sendAnswer(answer, null)
    }

    protected fun sendAnswer(answer: String, file: File?) {
        try {
            // A failing controller is only logged, and the user sees no message.
            SolveController(quest, waypointId, answer, file).execute()
        } catch (e: UseCaseControllerException) {
            Log.e(LOG_TAG, "", e)
        }
    }

    /** Shows the dialog with OK and cancel; it stays open while [onOk] returns false. */
    protected fun showDialog(builder: AlertDialog.Builder, onOk: () -> Boolean) {
        // No listener is given for OK here, because the listener set on the button after show()
        // replaces the default dismiss-on-click. That lets a false from onOk keep the dialog open.
        val d = builder.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create()
        dialog = d
        d.show()
        // getButton returns the button only after show(), so this must come after it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (onOk()) {
                d.dismiss()
            }
        }
    }

    protected fun toast(message: String) {
        Toast.makeText(quest, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val LOG_TAG = "BaseQuestClickListener"
    }
}
