/*
 * Each click opens a multi-choice dialog over the quest's solutions, with the tick flags kept in
 * this listener, so a reopened dialog shows the earlier ticks. OK only closes the dialog once at
 * least one row is ticked, and then sends the ticked solutions in list order.
 */
package com.caltelin.tabgame.listeners

import android.app.AlertDialog
import android.view.View
import com.caltelin.tabgame.Quest
import com.caltelin.tabgame.R

/** mc and open_mc quests: the chosen solutions (one or several), joined with ";". */
class QuestSolveMultipleChoiceClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    private var choices: List<String> = emptyList()
    private var checked = BooleanArray(0)

    override fun onClick(v: View) {
        val questDB = questDB ?: return
        val solutions = questDB.solutions.orEmpty()
        // The flags are reset only when the solution list differs from the one last shown. For
        // example, ticking the second row of ["a","b","c"] sends "b".
        if (solutions != choices) {
            choices = ArrayList(solutions)
            checked = BooleanArray(choices.size)
        }
        val items = choices.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(quest).setTitle(R.string.solving_choice_title)
        builder.setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
        showDialog(builder) {
            val answer = answerSoFar()
            if (answer.isEmpty()) {
                toast(quest.getString(R.string.solving_choice_empty))
                false
            } else {
                sendAnswer(answer, null)
                true
            }
        }
    }

    /**
     * This is also read by timeIsUp; with nothing ticked it gives "".
     */
    override fun answerSoFar(): String = choices.filterIndexed { i, _ -> checked[i] }.joinToString(";")
}
