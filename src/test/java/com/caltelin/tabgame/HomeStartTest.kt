package com.caltelin.tabgame

import android.content.Intent
import android.widget.Button
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 1: start, sign-in, event choice, QR code at start, exit. */
class HomeStartTest : ServerTestBase() {

    @Test
    fun splashSignInThenEventCheckIn() {
        Robolectric.buildActivity(Splash::class.java).setup()
        val player = Robolectric.buildActivity(Player::class.java, shadowOf(app()).nextStartedActivity).setup()
        val login = next(Login::class.java)
        player.pause()
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitFor("sign-in") { login.isFinishing }
        assertTrue(SettingsPreference.isLoggedIn())
        player.resume()
        waitFor("event") { EventPreference.getInstance().eventResponse != null }
        assertEquals(1, SettingsPreference.getSelectedEvent())
    }

    @Test
    fun exitExtraClosesTheApp() {
        val intent = Intent(app(), Player::class.java).putExtra(MainActivity.KEY_EXIT_APP, true)
        val player = Robolectric.buildActivity(Player::class.java, intent).setup().get()
        assertTrue(player.isFinishing)
    }
}
