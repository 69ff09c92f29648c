/*
 * Robolectric tests of the easy event selection screen. screen stores a preselected event, signs
 * in once through the Login activity if needed, then starts EasyEventSelection. toPlayer waits
 * until that screen finishes and counts the Player starts. The tests check which of the main and
 * continue buttons show for a given stored selection, and what the events list intent carries.
 * They also scan event codes: an unknown code shows an error, and a known one opens Player.
 */
package com.caltelin.tabgame

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.espoto.vidinoti.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Easy event selection. */
class EasySelectionTest : ServerTestBase() {

    private fun screen(selected: Int?): ActivityController<EasyEventSelection> {
        SettingsPreference.storeSelectedEvent(selected)
        if (!SettingsPreference.isLoggedIn()) {
            Robolectric.buildActivity(Login::class.java).setup().get().findViewById<Button>(R.id.loginButton).performClick()
            waitFor("sign-in") { SettingsPreference.isLoggedIn() }
        }
        return Robolectric.buildActivity(EasyEventSelection::class.java).setup()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Drains every queued started activity, so a call also empties the queue; a second call right
     * after returns 0.
     */
    private fun players() = generateSequence { shadowOf(app()).nextStartedActivity }
        .count { it.component?.className == Player::class.java.name }

    private fun toPlayer(a: Activity) {
        waitFor("Player") { a.isFinishing }
        assertEquals(1, players())
    }

    @Test
    fun mainEventAndContinue() {
        // No stored event (null) and event 0 both hide the continue button.
        assertEquals(View.GONE, screen(null).get().findViewById<View>(R.id.easyEventContinue).visibility)
        var a = screen(0).get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.easyEventContinue).visibility)
        click(a, R.id.easyEventMain)
        toPlayer(a)
        // Choosing the main event stores id 1 and loads that event's data.
        assertEquals(1, SettingsPreference.getSelectedEvent())
        assertEquals("City Rally", EventPreference.getInstance().eventResponse.name)
        a = screen(5).get()
        // With stored event 5 the main button hides and continue leads on to Player.
        assertEquals(View.GONE, a.findViewById<View>(R.id.easyEventMain).visibility)
        click(a, R.id.easyEventContinue)
        toPlayer(a)
    }

    @Test
    fun listAndScan() {
        val c = screen(0)
        val a = c.get()
        click(a, R.id.easyEventList)
        val list = shadowOf(app()).nextStartedActivity
        assertEquals(Events::class.java.name, list.component?.className)
        // The list screen gets the easy-selection flag and the main event id, 1 here.
        assertTrue(list.getBooleanExtra("KEY_COMING_FROM_EASY_EVENT_SELECTION", false))
        assertEquals(1, list.getIntExtra("KEY_MAIN_EVENT_ID", 0))
        for (code in listOf("EV:NOPE", "EV:EV-1")) {
            click(a, R.id.easyEventScan)
            val scan = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(ScannerActivity::class.java.name, a.packageManager.resolveActivity(scan, 0)!!.activityInfo.name)
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java, Intent(scan)).setup().get()
            // The scanner's content root holds an EditText at child 0 and a confirm view at child
            // 1; the test types the code instead of scanning it.
            val views = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            (views.getChildAt(0) as EditText).setText(code)
            views.getChildAt(1).performClick()
            // The result is delivered between pause and resume, as when returning from the
            // scanner.
            c.pause()
            shadowOf(a).receiveResult(scan, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            c.resume()
            if (code == "EV:NOPE") {
                waitFor("error") { latestDialogText().contains("Unknown event code") }
                assertEquals(0, players())
            }
        }
        // Only the second, known code leads to Player and stores event 1.
        toPlayer(a)
        assertEquals(1, SettingsPreference.getSelectedEvent())
    }
}
