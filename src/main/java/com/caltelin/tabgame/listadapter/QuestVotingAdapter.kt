/*
 * Shows a quest's answer options as RecyclerView rows and records the player's vote on each one,
 * as a checkbox, a thumb, three smileys or a star rating depending on the quest's voting type. The
 * init block copies the type and the exact-votes flag from the quest, wraps each solution in a
 * QuestVoting, then derives maxVotes from that list. Each ViewHolder wires only the control for
 * the current type, and only while the waypoint is active. Its listeners change the QuestVoting
 * marks, roll back any change that pushes the total past maxVotes, and then fire the callback. The
 * host reads the result through isEmpty, getMissingVotesString and getUserAnswer, and all three
 * read the same solutions list.
 */
package com.caltelin.tabgame.listadapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.espoto.core.callbacks.Callback
import com.caltelin.tabgame.R
import com.caltelin.tabgame.enums.VotingType
import com.caltelin.tabgame.enums.WaypointStatus
import com.caltelin.tabgame.model.QuestVoting
import com.caltelin.tabgame.model.WaypointDB
import com.caltelin.tabgame.system.Util
import java.util.LinkedList

class QuestVotingAdapter(context: Context, waypoint: WaypointDB, callback: Callback) : AbstractSolveAdapter<QuestVotingAdapter.ViewHolder>(context, waypoint, callback) {

    /**
     * MC is only the default; it is replaced in init whenever the waypoint has a quest.
     */
    private var votingType = VotingType.MC

    /**
     * One QuestVoting per quest solution, in the same order, so adapter positions index straight
     * into this list; it stays empty when the waypoint has no quest.
     */
    private var solutions: ArrayList<QuestVoting>

    init {
        this.solutions = ArrayList<QuestVoting>()

        if (waypoint.quest != null) {
            // The double-bang throws if the quest has no voting type, so a quest is expected to
            // always carry one.
            votingType = waypoint.quest!!.votingType!!
            exactVotes = waypoint.quest!!.exactVotes
            solutions = initSolutions()

            // Must run after initSolutions, because initMaxVotes caps the limit by the size of the
            // list it fills.
            maxVotes = initMaxVotes()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): QuestVotingAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.listitem_quest_voting, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: QuestVotingAdapter.ViewHolder, position: Int) {
        val voting = this.solutions[position]

        viewHolder.textView.text = voting.name
        // The row reads its own QuestVoting through adapterPosition inside doCheck rather than
        // taking the voting fetched above.
        viewHolder.doCheck()
    }

    override fun getItemCount(): Int {
        return this.solutions.size
    }

    /**
     * Returns null for positions outside the list, such as RecyclerView.NO_POSITION (-1) while a
     * row is being laid out or removed, so the click handlers can skip the event.
     */
    private fun getItem(position: Int): QuestVoting? {
        return if (position < 0 || position >= itemCount) {
            null
        } else solutions[position]

    }

    /**
     * True only for star voting with no stars given on any row. isStarsEmpty cannot catch this
     * case when exactVotes is off.
     */
    fun checkIfStarsVotingIsEmpty(): Boolean {
        return votingType === VotingType.Stars && getCurrentVotes() == 0
    }

    /**
     * Each voting type is encoded differently: MC lists only the names of checked rows. Thumbs
     * maps mark 1 to "(1)" and mark 2 to "(-1)". Smileys map marks 1, 2 and 3 to "(-1)", "(0)" and
     * "(1)". Stars always adds every row, for example "Name(3/5)", even when it has zero stars.
     * Rows with any other mark are left out.
     */
    fun getUserAnswer(): LinkedList<String> {
        val userAnswer = LinkedList<String>()

        for (voting in this.solutions) {
            when (votingType) {
                VotingType.MC -> {
                    if (voting.isChecked) {
                        userAnswer.add(voting.name)
                    }
                }
                VotingType.Thumbs -> {
                    if (voting.getMarks() == 1) {
                        userAnswer.add(voting.name + "(1)")
                    } else if (voting.getMarks() == 2) {
                        userAnswer.add(voting.name + "(-1)")
                    }
                }
                VotingType.Smileys -> {
                    if (voting.getMarks() == 1) {
                        userAnswer.add(voting.name + "(-1)")
                    } else if (voting.getMarks() == 2) {
                        userAnswer.add(voting.name + "(0)")
                    } else if (voting.getMarks() == 3) {
                        userAnswer.add(voting.name + "(1)")
                    }
                }
                VotingType.Stars -> {
                    userAnswer.add(voting.name + "(" + voting.getMarks() + "/5)")
                }
            }
        }
        return userAnswer
    }

    /**
     * Returns "" whenever isEmpty is false, so callers can use a non-empty result as the message
     * that blocks submitting.
     */
    fun getMissingVotesString(): String {
        if (isEmpty() == false) {
            return ""
        }

        var missingVotes = 0
        when (votingType) {
            // Example: exact MC with maxVotes 3 and one box checked gives 2 and the plural "votes"
            // string. Non-exact MC always reports one missing minimum vote.
            VotingType.MC -> if (exactVotes && maxVotes != 0) {
                missingVotes = maxVotes - getCurrentVotes()
            } else {
                missingVotes = 1
            }
            // Non-exact star voting yields 0 here, which only logs an error and returns "". With
            // exactVotes off, isStarsEmpty can only be true through an empty solutions list.
            VotingType.Stars -> if (exactVotes && maxVotes != 0) {
                missingVotes = maxVotes - getCurrentVotes()
            } else {
                missingVotes = 0
            }
            // Thumbs and Smileys need a vote on every row, so the gap is the row count minus the
            // summed votes.
            VotingType.Thumbs, VotingType.Smileys -> missingVotes = solutions.size - getCurrentVotes()
        }

        if (missingVotes == 0) {
            Log.e(LOG_TAG, "the difference between maxVotes - current votes should not be 0!")
        } else if (missingVotes == 1) {
            if (votingType === VotingType.Stars) {
                return String.format(context.getString(R.string.solve_voting_missing_star), missingVotes)
            } else if (votingType === VotingType.MC && exactVotes == false) {
                return String.format(context.getString(R.string.solve_voting_missing_min_vote), missingVotes)
            } else {
                return String.format(context.getString(R.string.solve_voting_missing_vote), missingVotes)
            }
        } else {
            if (votingType === VotingType.Stars) {
                return String.format(context.getString(R.string.solve_voting_missing_stars), missingVotes)
            } else {
                return String.format(context.getString(R.string.solve_voting_missing_votes), missingVotes)
            }
        }

        return ""
    }

    /**
     * "Empty" means not yet answerable. With no solutions it is always true, so a quest without
     * options can never count as answered.
     */
    fun isEmpty(): Boolean {
        if (solutions.isEmpty()) {
            return true
        }

        when (votingType) {
            VotingType.MC -> return isMCEmpty()
            VotingType.Thumbs, VotingType.Smileys -> return itemCount != getCurrentVotes()
            VotingType.Stars -> return isStarsEmpty()
        }

        return false
    }

    /**
     * In exact mode the checked count must equal maxVotes exactly. Otherwise one checked box is
     * enough, and so is any limit of zero or below.
     */
    private fun isMCEmpty(): Boolean {
        // Has User checked a certain number of items
        return if (exactVotes && maxVotes > 0) {
            getCurrentVotes() != maxVotes
        } else getCurrentVotes() <= 0
    }

    private fun isStarsEmpty(): Boolean {
        // Stars are only ever incomplete in exact mode, where the summed stars must match maxVotes
        // exactly.
        return exactVotes && maxVotes > 0 && getCurrentVotes() != maxVotes
    }

    /**
     * Sums the per-row vote counts that QuestVoting reports. Every limit check and completeness
     * check in this class goes through this total.
     */
    private fun getCurrentVotes(): Int {
        var votes = 0
        for (voting in solutions) {
            votes += voting.getVotes()
        }

        return votes
    }

    private fun initSolutions(): ArrayList<QuestVoting> {
        val questVotings = ArrayList<QuestVoting>()
        for (solution in waypoint.quest!!.solutions) {
            val voting = QuestVoting(solution)
            // Each wrapper is given the quest's voting type so it can interpret its own marks.
            voting.setType(waypoint.quest!!.votingType)

            questVotings.add(voting)
        }
        return questVotings
    }

    /**
     * In exact mode a nonzero limit is capped at what the rows can actually hold. Example: MC with
     * 4 options and maxVotes 6 becomes 4, and Stars with 4 options and maxVotes 25 becomes 20.
     * Thumbs and Smileys keep the quest value unchanged, as does non-exact mode.
     */
    private fun initMaxVotes(): Int {
        if (solutions.isEmpty()) {
            return 0
        }

        if (waypoint.quest!!.exactVotes) {
            var maxVotes = waypoint.quest!!.maxVotes
            if (maxVotes != 0) {
                if (votingType === VotingType.MC) {
                    if (maxVotes > solutions.size) {
                        maxVotes = solutions.size
                    }
                } else if (votingType === VotingType.Stars) {
                    if (maxVotes > solutions.size * 5) {
                        maxVotes = solutions.size * 5
                    }
                }
            }
            return maxVotes
        } else {
            return waypoint.quest!!.maxVotes
        }
    }

    /**
     * A limit of zero or less returns a constant 5, so the "over the limit" checks never fire and
     * voting is unrestricted.
     */
    private fun getDifferenceCurrentAndMaxVotes(): Int {
        return if (maxVotes <= 0) {
            5
        } else maxVotes - getCurrentVotes()

    }

    /**
     * A holder is built for the voting type fixed at adapter creation. Only that type's views are
     * looked up and made visible, and the other view fields stay null.
     */
    inner class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView), View.OnClickListener, RatingBar.OnRatingBarChangeListener {

        internal var textView: TextView
        private var ratingBar: RatingBar? = null
        private var smileyView1: ImageView? = null
        private var smileyView2: ImageView? = null
        private var smileyView3: ImageView? = null
        private var thumbView: ImageView? = null
        private var checkBox: CheckBox? = null

        init {

            textView = itemLayoutView.findViewById(R.id.row_text_view)

            // Inactive waypoints get no listeners, so their rows are read-only.
            if (waypoint.status === WaypointStatus.aktiv) {
                itemLayoutView.setOnClickListener(this)
            }

            when (votingType) {
                VotingType.MC -> {
                    checkBox = itemLayoutView.findViewById(R.id.row_checkbox)
                    if (checkBox != null) {
                        checkBox!!.setVisibility(View.VISIBLE)
                        if (waypoint.status === WaypointStatus.aktiv) {
                            checkBox!!.setOnClickListener(this)
                            checkBox!!.setEnabled(true)
                        } else {
                            checkBox!!.setEnabled(false)
                        }
                    }
                }
                VotingType.Thumbs -> {
                    thumbView = itemLayoutView.findViewById(R.id.row_thumb_view)
                    if (thumbView != null) {
                        thumbView!!.setVisibility(View.VISIBLE)

                        if (waypoint.status === WaypointStatus.aktiv) {
                            thumbView!!.setOnClickListener(this)
                        }
                    }
                }
                VotingType.Smileys -> {
                    // Unlike the other branches this lookup is not null-checked, so the layout is
                    // expected to contain the smiley container.
                    val smileyLayout = itemLayoutView.findViewById<View>(R.id.row_smiley_view)
                    smileyLayout.setVisibility(View.VISIBLE)

                    smileyView1 = itemLayoutView.findViewById(R.id.row_smiley_1)
                    smileyView2 = itemLayoutView.findViewById(R.id.row_smiley_2)
                    smileyView3 = itemLayoutView.findViewById(R.id.row_smiley_3)

                    if (waypoint.status === WaypointStatus.aktiv) {
                        smileyView1?.setOnClickListener(this)
                        smileyView2?.setOnClickListener(this)
                        smileyView3?.setOnClickListener(this)
                    }
                }
                VotingType.Stars -> {
                    ratingBar = itemLayoutView.findViewById(R.id.row_rating_bar)
                    if (ratingBar != null) {
                        ratingBar!!.setVisibility(View.VISIBLE)
                        if (waypoint.status === WaypointStatus.aktiv) {
                            // Setting this listener only when the waypoint is active means no
                            // rating change is ever recorded for an inactive waypoint.
                            ratingBar!!.onRatingBarChangeListener = this
                        } else {
                            ratingBar!!.setEnabled(false)
                        }
                    }
                }
            }
        }

        override fun onClick(v: View) {
            val voting = getItem(adapterPosition)

            if (waypoint.status === WaypointStatus.aktiv && voting != null) {
                Util.singleButtonVibration(context)

                var omitModification = false
                // This is a tap on the row itself or on the thumb. A mark is added first; if the
                // total then exceeds maxVotes, the mark is lowered by one again and a "full" toast
                // is shown for MC and Stars.
                if (v.id == R.id.row_voting || v.id == R.id.row_thumb_view) {
                    voting.addMark()
                    if (getDifferenceCurrentAndMaxVotes() < 0) {
                        voting.setMarks(voting.getMarks() - 1)
                        omitModification = true
                    }

                    when (votingType) {
                        VotingType.MC -> {
                            // These debug lines call getMissingVotesString, which reads the whole
                            // list on every tap.
                            Log.d(LOG_TAG, "--getDifferenceCurrentAndMaxVotes: " + getDifferenceCurrentAndMaxVotes())
                            Log.d(LOG_TAG, "--getMaxVotes: " + maxVotes)
                            Log.d(LOG_TAG, "--getMissingVotesString: " + getMissingVotesString())
                            checkBox!!.isChecked = voting.isChecked
                            if (omitModification) {
                                showToast(context.getString(R.string.solve_voting_votes_full))
                            }
                        }
                        VotingType.Stars -> {
                            ratingBar!!.rating = voting.getMarks().toFloat()
                            if (omitModification) {
                                showToast(context.getString(R.string.solve_voting_stars_full))
                            }
                        }
                        VotingType.Thumbs -> thumbView!!.setImageDrawable(voting.getDrawableByVote(context))
                        VotingType.Smileys -> {
                            smileyView1!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 1))
                            smileyView2!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 2))
                            smileyView3!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 3))
                        }
                    }
                } else if (v.id == R.id.row_checkbox) {
                    voting.isChecked = checkBox!!.isChecked

                    if (getDifferenceCurrentAndMaxVotes() < 0) {
                        showToast(context.getString(R.string.solve_voting_votes_full))
                        voting.isChecked = false
                        checkBox!!.isChecked = false
                    }
                } else if (v.id == R.id.row_smiley_1) {
                    voting.setMarks(1)

                    smileyView1!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 1))
                    smileyView2!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 2))
                    smileyView3!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 3))
                } else if (v.id == R.id.row_smiley_2) {
                    voting.setMarks(2)

                    smileyView1!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 1))
                    smileyView2!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 2))
                    smileyView3!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 3))
                } else if (v.id == R.id.row_smiley_3) {
                    voting.setMarks(3)

                    smileyView1!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 1))
                    smileyView2!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 2))
                    smileyView3!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 3))
                }

                // Runs for every click on an active waypoint, even when the change was rolled
                // back.
                doCallback()
            }
        }

        /**
         * This listener also fires when the rating is set from code, for example in doCheck or the
         * clamp below. The vibration is limited to real changes by comparing against the stored
         * marks.
         */
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            val voting = getItem(adapterPosition)
            if (voting != null) {
                if (voting.getMarks().toFloat() != rating) {
                    Util.singleButtonVibration(context)
                }
                voting.setMarks(rating.toInt())

                // The stars are trimmed by the overshoot. Example: maxVotes 7, other rows holding
                // 5 stars, and the user picks 4 gives a total of 9 and a difference of -2, so the
                // row keeps 4 - 2 = 2 stars and the bar is reset to 2.
                if (getDifferenceCurrentAndMaxVotes() < 0) {
                    showToast(context.getString(R.string.solve_voting_stars_full))
                    voting.setMarks(voting.getMarks() + getDifferenceCurrentAndMaxVotes())
                    ratingBar.rating = voting.getMarks().toFloat()
                }

                doCallback()
            }
        }

        /**
         * Pushes the stored state of the row into whichever control this holder wired up. It is
         * called on bind so that recycled views show the right option's vote.
         */
        internal fun doCheck() {
            val voting = getItem(adapterPosition)
            if (voting != null) {
                when (votingType) {
                    VotingType.MC -> checkBox!!.isChecked = voting.isChecked
                    VotingType.Stars -> ratingBar!!.rating = voting.getMarks().toFloat()
                    VotingType.Thumbs -> thumbView!!.setImageDrawable(voting.getDrawableByVote(context))
                    VotingType.Smileys -> {
                        smileyView1!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 1))
                        smileyView2!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 2))
                        smileyView3!!.setImageDrawable(voting.getSmileyDrawableByVote(context, 3))
                    }
                }
            }
        }

        private fun doCallback() {
            callback.call()
        }
    }

    companion object {
        /**
         * Used as the tag for all of this adapter's log output.
         */
        private val LOG_TAG = QuestVotingAdapter::class.java.simpleName
    }
}
