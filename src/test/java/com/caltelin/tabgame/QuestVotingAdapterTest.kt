/*
 * Tests QuestVotingAdapter on its own, with no server. votes() parses a small waypoint with Gson,
 * attaches a new adapter to a laid-out RecyclerView and returns the opening missing-votes text.
 * row(), tap() and stars() then act on the bound rows, and the asserts read the toasts, the
 * missing-votes text and getUserAnswer(). Each votes() call replaces both the adapter and the
 * list.
 */
package com.caltelin.tabgame

import android.view.View
import android.widget.RatingBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltelin.tabgame.listadapter.QuestVotingAdapter
import com.caltelin.tabgame.model.WaypointDB
import com.espoto.core.callbacks.Callback
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Vote budgets, missing-votes text and answer format of the four voting types. */
@RunWith(RobolectricTestRunner::class)
class QuestVotingAdapterTest {
    private lateinit var a: QuestVotingAdapter
    private lateinit var list: RecyclerView

    private fun votes(type: String, rows: Int, max: Int = 0, exact: Boolean = false): String {
        val ctx = RuntimeEnvironment.getApplication()
        // Lenient Gson parsing accepts the unquoted keys and values; the solutions are named r1 to
        // rN.
        val w = Gson().fromJson("{status:aktiv,quest:{votingType:$type,exactVotes:$exact,maxVotes:$max," +
            "solutions:[${(1..rows).joinToString { "r$it" }}]}}", WaypointDB::class.java)
        a = QuestVotingAdapter(ctx, w, Callback {})
        // measure and layout at 500 by 2000 bind the rows, so findViewHolderForAdapterPosition
        // returns holders instead of null.
        list = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx); adapter = a; measure(0, 0); layout(0, 0, 500, 2000) }
        return a.getMissingVotesString()
    }

    /**
     * R.id.row_voting stands for the row's item view itself; any other id is looked up inside the
     * row.
     */
    private fun row(i: Int, view: Int = R.id.row_voting) =
        list.findViewHolderForAdapterPosition(i)!!.itemView.let { if (view == R.id.row_voting) it else it.findViewById<View>(view) }

    private fun tap(i: Int, view: Int = R.id.row_voting) = row(i, view).performClick()
    private fun stars(i: Int, n: Int) { (row(i, R.id.row_rating_bar) as RatingBar).rating = n.toFloat() }

    @Test
    fun budgetsAndMissingVotes() {
        // Exact MC with 5 votes but 3 rows needs 3, so the count is capped by the rows. Non-exact
        // asks for at least 1. With exact 1, a second tap only shows a toast and the answer keeps
        // r1.
        assertEquals("3 votes are still missing.", votes("MC", 3, 5, true))
        tap(0)
        assertEquals("2 votes are still missing.", a.getMissingVotesString())
        assertEquals("Please give at least 1 vote.", votes("MC", 3, 2))
        votes("MC", 3, 1, true)
        tap(0)
        tap(1)
        assertEquals("You have used all your votes.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("r1"), a.getUserAnswer())
        // Exact Stars with 20 over 3 rows needs 15, which is 3 rows of 5 stars. With a budget of 7
        // over 2 rows, 5 on the first leaves 2 for the second although 4 were set.
        assertEquals("15 stars are still missing.", votes("Stars", 3, 20, true))
        assertEquals("1 star is still missing.", votes("Stars", 1, 1, true))
        votes("Stars", 2, 7, true)
        stars(0, 5)
        stars(1, 4)
        assertEquals("You have given all your stars.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("r1(5/5)", "r2(2/5)"), a.getUserAnswer())
        // Non-exact Stars has no missing text, and nothing rated counts as empty.
        assertEquals("", votes("Stars", 2, 3))
        assertEquals(true, a.checkIfStarsVotingIsEmpty())
        // Thumbs needs one vote per row: 2 rows give 2.
        assertEquals("2 votes are still missing.", votes("Thumbs", 2))
        tap(0)
        assertEquals("1 vote is still missing.", a.getMissingVotesString())
    }

    @Test
    fun answerFormats() {
        votes("Thumbs", 3)
        tap(0)
        // Tapping the thumb view and then the row gives -1; a row tap alone gives 1.
        tap(1, R.id.row_thumb_view)
        tap(1)
        assertEquals(listOf("r1(1)", "r2(-1)"), a.getUserAnswer())
        votes("Smileys", 3)
        (0..2).forEach { tap(it, listOf(R.id.row_smiley_1, R.id.row_smiley_2, R.id.row_smiley_3)[it]) }
        assertEquals(listOf("r1(-1)", "r2(0)", "r3(1)"), a.getUserAnswer())
        assertEquals("", a.getMissingVotesString())
        votes("Stars", 2)
        stars(1, 3)
        // An unrated star row shows as 0/5.
        assertEquals(listOf("r1(0/5)", "r2(3/5)"), a.getUserAnswer())
        votes("MC", 3)
        // In MC both the checkbox and the row select the entry.
        tap(0, R.id.row_checkbox)
        tap(2)
        assertEquals(listOf("r1", "r3"), a.getUserAnswer())
    }
}
