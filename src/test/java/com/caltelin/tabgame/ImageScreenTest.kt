/*
 * Tests ImageScreen and FlexibleTimer. For ImageScreen they check that pictures load from the base
 * URL plus a folder into the same folder under filesDir, which page opens first, and that the
 * countdown bar shows only while a stored waypoint's time runs. For FlexibleTimer they check its
 * tick, finish and cancel rules. Time is advanced with idleFor on the paused main looper, so
 * scheduled callbacks run by virtual time.
 */
package com.caltelin.tabgame

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.timer.FlexibleTimer
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Image screen; rules of FlexibleTimer. */
class ImageScreenTest : ServerTestBase() {

    /**
     * The base URL is the server base plus the folder, and each file name is taken relative to
     * that URL.
     */
    private fun open(wp: Int, page: Int, dir: String, vararg names: String) = Robolectric.buildActivity(ImageScreen::class.java,
        Intent(app(), ImageScreen::class.java).putExtra(ImageScreen.PARAM_WAYPOINT_ID, wp).putExtra(ImageScreen.PARAM_POSITION, page)
            .putStringArrayListExtra(ImageScreen.PARAM_FILEPATHS, arrayListOf(*names))
            .putExtra(ImageScreen.PARAM_BASE_URL, SettingsPreference.getBaseUrl() + dir)).setup()

    private fun bar(a: ImageScreen) = a.findViewById<View>(R.id.questSeekBarView).visibility

    /**
     * Waypoint 2 is copied from the server, so the server's own JSON is not changed, and stored
     * with the given check-in time, from which the screen works out the time left.
     */
    private fun storeWaypoint(checkIn: Long) {
        val w = server.getWaypoint(2).deepCopy()
        w.addProperty("checkInTimeStamp", checkIn)
        QuestListPreference.updateWaypointFromJson(JsonObject().apply { add("waypoint", w); addProperty("serverTime", System.currentTimeMillis()) })
    }

    /**
     * idleFor moves the looper clock forward and runs every callback that falls due, so no real
     * waiting happens.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun foldersPageAndCountdownBar() {
        var a = open(0, 0, "pictures/", "logo.png").get()
        waitFor("picture") { File(a.filesDir, "pictures/logo.png").exists() }
        assertEquals(View.GONE, bar(a))
        storeWaypoint(0)
        a = open(2, 1, "raetsel/", "riddle1.png", "riddle2.png").get()
        assertEquals(1, a.findViewById<ViewPager>(R.id.imagePager).currentItem)
        waitFor("riddle") { File(a.filesDir, "raetsel/riddle2.png").exists() }
        // The file lands under the folder named in the base URL, not under a fixed folder.
        assertFalse(File(a.filesDir, "pictures/riddle2.png").exists())
        assertEquals(View.GONE, bar(a))
        // With check-in 55 s ago the bar shows, with progress between 1 and 5300, and 6 s later it
        // is gone.
        storeWaypoint(System.currentTimeMillis() - 55000)
        val c = open(2, 0, "raetsel/", "riddle1.png")
        a = c.get()
        idle(0)
        assertEquals(View.VISIBLE, bar(a))
        // The bar must survive pause and resume, so the countdown is rebuilt from the stored
        // check-in.
        c.pause().resume()
        idle(0)
        assertEquals(View.VISIBLE, bar(a))
        assertTrue(a.findViewById<SeekBar>(R.id.questSeekBar).progress in 1..5300)
        idle(6000)
        assertEquals(View.GONE, bar(a))
    }

    @Test
    fun flexibleTimerRules() {
        val ticks = ArrayList<Long>()
        var finished = 0
        val t = object : FlexibleTimer(1000, 100) {
            override fun onTick(millisUntilFinished: Long) { ticks += millisUntilFinished }
            override fun onFinish() { finished++ }
        }
        // 400 of 1000 ms count as already passed, so the first tick reports 600 at once and the
        // finish comes after exactly 600 ms more, not at 599.
        t.startWithPassedTime(400)
        idle(0)
        assertEquals(listOf(600L), ticks)
        idle(599)
        assertEquals(0, finished)
        idle(1)
        assertEquals(1, finished)
        // Restarted and then cancelled after 250 ms, the timer sends no further ticks and no
        // finish in the next 2000 ms.
        t.start()
        idle(250)
        t.cancel()
        val n = ticks.size
        idle(2000)
        assertEquals(n, ticks.size)
        assertEquals(1, finished)
    }
}
