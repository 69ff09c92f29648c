/*
 * Tests drive the Player start screen through Robolectric against the GameServer started in
 * ServerTestBase, and check which activity init() starts next or whether Player finishes. Each
 * test first sets preferences such as the token, person settings, selected event and download
 * flags, then builds Player. It then reads the next started intent from the application shadow.
 * Sign-in and event loading answer on other threads, so those steps wait with waitFor.
 */
package com.caltelin.tabgame

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.PersonSettingsPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.response.PersonResponse
import com.caltelin.tabgame.system.EventsUtil
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start, sign-in, event choice, QR code at start, exit; the start branches of init(). */
class HomeStartTest : ServerTestBase() {
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so null means nothing was
     * started since the previous read.
     */
    private fun started(): String? = shadowOf(app()).nextStartedActivity?.component?.className
    /**
     * setup() takes the activity through create, start and resume, so init() has already run when
     * the activity is returned.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(Player::class.java, intent).setup().get()
    /**
     * Gson's lenient parsing accepts the unquoted key; with easyEventSelection on and no event
     * chosen, Player is expected to start EasyEventSelection.
     */
    private fun easySelection() = PersonSettingsPreference.getInstance()
        .save(app(), PersonResponse(JsonParser.parseString("{easyEventSelection:true}").asJsonObject))
    private fun exit() = Intent(app(), Player::class.java).putExtra(MainActivity.KEY_EXIT_APP, true)

    @Test
    fun splashSignInThenEventCheckIn() {
        Robolectric.buildActivity(Splash::class.java).setup()
        // Player is built from the intent that Splash started, and its own start then queues
        // Login, which next() builds.
        val player = Robolectric.buildActivity(Player::class.java, shadowOf(app()).nextStartedActivity).setup()
        val login = next(Login::class.java)
        // Player stays paused while Login signs in, so it is the resume step that has to notice
        // the new login and load the event.
        player.pause()
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitFor("sign-in") { login.isFinishing }
        assertTrue(SettingsPreference.isLoggedIn())
        // These are the player ID and event that the test server's login answers with.
        assertEquals(23, SettingsPreference.getPlayerID())
        player.resume()
        waitFor("event") { EventPreference.getInstance().eventResponse != null }
        assertEquals(1, SettingsPreference.getSelectedEvent())
    }

    @Test
    fun easyEventSelectionWhenNoEvent() {
        SettingsPreference.storeToken("t")
        easySelection()
        start()
        assertEquals(EasyEventSelection::class.java.name, started())
    }

    @Test
    fun qrCodeAtStartReadsItsEventFirst() {
        easySelection()
        val p = homeCheckedIn(Intent(app(), Player::class.java).putExtra(MainActivity.KEY_QR_CODE_AT_START, "EV:EV-1"))
        // Nothing is started and event 1 is selected, so the event code from the extra is handled
        // before the easy-selection branch.
        assertNull(started())
        assertEquals(1, SettingsPreference.getSelectedEvent())
        // An event code the server does not know leaves a dialog reading "Unknown event code".
        start(Intent(app(), Player::class.java).putExtra(MainActivity.KEY_QR_CODE_AT_START, "EV:nope"))
        waitFor("unknown code") { ShadowDialog.getShownDialogs().any { shadowOf(it as AlertDialog).message == "Unknown event code" } }
        SettingsPreference.deleteToken()
        // With the token deleted, pausing and resuming the first Player sends it to Login.
        getInstrumentation().run { callActivityOnPause(p); callActivityOnResume(p) }
        assertEquals(Login::class.java.name, started())
    }

    @Test
    fun exitExtraClosesTheApp() {
        assertTrue(start(exit()).isFinishing)
    }

    @Test
    fun storedEventBranches() {
        start(exit())
        SettingsPreference.storeToken(homeToken())
        easySelection()
        EventsUtil.chooseEvent(EventResponse(server.event))
        // With the branding download marked correct, a stored event plus easy selection still goes
        // to EasyEventSelection; marked incorrect, Player stays and checks in.
        SettingsPreference.storeDownloadCorrect("branding_zip", true)
        start()
        assertEquals(EasyEventSelection::class.java.name, started())
        SettingsPreference.storeDownloadCorrect("branding_zip", false)
        val p = start()
        waitFor("check-in") { homeWelcomed(p) }
        assertNull(started())
        // A further Player started at once is not welcomed again and starts nothing.
        assertFalse(homeWelcomed(start()))
        assertNull(started())
    }

    @Test
    fun headerHomeAndBack() {
        val screen = Robolectric.buildActivity(Imprint::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.header_home).performClick()
        val home = shadowOf(app()).nextStartedActivity
        assertEquals(Player::class.java.name, home.component!!.className)
        // The bit test checks only CLEAR_TOP, whatever other flags the header sets.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        screen.findViewById<android.view.View>(R.id.header_back).performClick()
        assertTrue(screen.isFinishing)
    }
}
