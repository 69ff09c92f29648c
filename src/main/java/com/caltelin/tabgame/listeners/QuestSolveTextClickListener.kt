/*
 * Each click inflates a new dialog view and carries over the text of the previous field. OK sends
 * the trimmed text, while blank input shows a toast and keeps the dialog open.
 */
package com.caltelin.tabgame.listeners

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.caltelin.tabgame.Quest
import com.caltelin.tabgame.R

/** text and open quests: the answer is typed into a dialog. */
class QuestSolveTextClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    /**
     * This holds the last inflated field, so timeIsUp sends whatever is typed, even while the
     * dialog is still open.
     */
    private var input: EditText? = null

    override fun onClick(v: View) {
        val view = LayoutInflater.from(quest).inflate(R.layout.dialog_text_answer, null)
        val edit = view.findViewById<EditText>(R.id.solveTextAnswer)
        // Reopening keeps what was typed before.
        edit.setText(input?.text)
        input = edit
        showDialog(AlertDialog.Builder(quest).setTitle(R.string.solving_answer_title).setView(view)) {
            val answer = answerSoFar()
            if (answer.isEmpty()) {
                toast(quest.getString(R.string.solving_answer_empty))
                false
            } else {
                sendAnswer(answer, null)
                true
            }
        }
    }

    /**
     * Because the text is trimmed, "  " counts as empty; the result is "" before the first click.
     */
    override fun answerSoFar(): String = input?.text?.toString()?.trim().orEmpty()
}
