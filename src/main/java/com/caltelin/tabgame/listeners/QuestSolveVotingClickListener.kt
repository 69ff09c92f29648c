/*
 * The adapter is built on the first click and reused, so votes survive closing the dialog. Each
 * click inflates a new view and binds it to that same adapter. The adapter's callback, run after
 * each change, refreshes the missing-votes line. On OK, the adapter's isEmpty and stars checks
 * must both pass before the joined votes are sent.
 */
package com.caltelin.tabgame.listeners

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltelin.tabgame.Quest
import com.caltelin.tabgame.R
import com.caltelin.tabgame.listadapter.QuestVotingAdapter
import com.caltelin.tabgame.preferences.QuestListPreference
import com.espoto.core.callbacks.Callback

/**
 * voting quests: a dialog lists the rows with QuestVotingAdapter. The votes are sent, joined with ";",
 * only when complete; they are kept when the dialog is closed and opened again.
 */
class QuestSolveVotingClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    private var adapter: QuestVotingAdapter? = null
    private var missingView: TextView? = null

    override fun onClick(v: View) {
        val waypoint = QuestListPreference.getWaypoint(waypointId) ?: return
        // The callback reads the adapter field, which is set on the next line before the first
        // showMissing call.
        val votes = adapter ?: QuestVotingAdapter(quest, waypoint, Callback { showMissing() })
        adapter = votes
        val view = LayoutInflater.from(quest).inflate(R.layout.dialog_voting, null)
        // This is replaced on each click, so showMissing writes into the dialog that is currently
        // open.
        missingView = view.findViewById(R.id.solveVotingMissing)
        val list = view.findViewById<RecyclerView>(R.id.solveVotingList)
        list.layoutManager = LinearLayoutManager(quest)
        list.adapter = votes
        showMissing()
        showDialog(AlertDialog.Builder(quest).setTitle(R.string.solving_voting_title).setView(view)) {
            // The checks run in this order: a failing isEmpty toast shows the missing-votes text,
            // then the stars check gets its own message. Either failure keeps the dialog open.
            if (votes.isEmpty()) {
                votes.showToast(votes.getMissingVotesString())
                false
            } else if (votes.checkIfStarsVotingIsEmpty()) {
                votes.showToast(quest.getString(R.string.solving_voting_no_stars))
                false
            } else {
                sendAnswer(answerSoFar(), null)
                true
            }
        }
    }

    private fun showMissing() {
        missingView?.text = adapter?.getMissingVotesString()
    }

    /**
     * Before the first click there is no adapter, so a time-up sends "".
     */
    override fun answerSoFar(): String = adapter?.getUserAnswer()?.joinToString(";").orEmpty()
}
