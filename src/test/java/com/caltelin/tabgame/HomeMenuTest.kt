/*
 * Robolectric tests of the Player home screen: the event check-in, the menu buttons, and the rules
 * that show, hide or block them. Top-level helpers fetch a token by POST /login and open a second
 * socket client signed in to event 1. Another helper starts Player and waits for the welcome
 * dialog, which marks the end of check-in. Tests go offline by clearing the shadow
 * ConnectivityManager's active network and later restore the saved info. They drive the main
 * looper's clock to test timed behaviour.
 */
package com.caltelin.tabgame

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.system.EventsUtil
import com.caltelin.tabgame.views.welcome.WelcomeFragmentDialog
import com.caltelin.tabgame.websockets.WebSocketMaster
import com.espoto.core.utils.UtilStorage
import com.google.gson.JsonParser
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration

/** A fresh sign-in token from the stand-in's POST /login. */
internal fun ServerTestBase.homeToken(): String =
    (URL("http://127.0.0.1:${server.httpPort}/login").openConnection() as HttpURLConnection).run {
        // Sends an empty JSON body; only the reply's token field is used.
        requestMethod = "POST"; doOutput = true; outputStream.write("{}".toByteArray())
        JsonParser.parseString(inputStream.reader().readText()).asJsonObject["token"].asString
    }

/** Another socket client of event 1, signed in; what it sends next follows in order. */
internal fun ServerTestBase.otherTeam() = object : WebSocketClient(URI("ws://127.0.0.1:${server.socketPort}/")) {
    // Callbacks do nothing because the client only sends; connectBlocking waits for the open
    // before the login is sent.
    override fun onOpen(h: ServerHandshake?) {}
    override fun onMessage(m: String) {}
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception?) {}
}.apply { connectBlocking(); send("""{"type":"login","token":"${homeToken()}","event":1}""") }

internal fun ServerTestBase.homeWelcomed(p: Player) = p.supportFragmentManager.findFragmentByTag(WelcomeFragmentDialog.TAG) != null

/** Signed in, Player started; waits until the event check-in ended with the welcome dialog. */
internal fun ServerTestBase.homeCheckedIn(intent: Intent? = null): Player {
    // Stored before Player is built, so the activity starts signed in.
    SettingsPreference.storeToken(homeToken())
    val p = Robolectric.buildActivity(Player::class.java, intent).setup().get()
    waitFor("check-in") { homeWelcomed(p) }
    return p
}

/** The home screen: check-in, menu and the rules they rest on. */
class HomeMenuTest : ServerTestBase() {

    /**
     * Pops the next started activity, or null when none, so assertNull(started()) shows that a
     * click opened nothing.
     */
    private fun started(): String? = shadowOf(app()).nextStartedActivity?.component?.className
    private fun Activity.v(id: Int): View = findViewById(id)
    private fun shown(p: Activity, vararg ids: Int) = ids.map { p.v(it).visibility == View.VISIBLE }

    private val cm get() = app().getSystemService(ConnectivityManager::class.java)
    private val main get() = shadowOf(Looper.getMainLooper())
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Returns the previous network info so the test can restore it; after this the app sees no
     * active network.
     */
    private fun offline() = cm.activeNetworkInfo.also { shadowOf(cm).setActiveNetworkInfo(null) }
    /**
     * Builds a touch with zero time and position, so only the action differs.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun checkInLoadsEventFilesSpotsAndSocket() {
        homeCheckedIn()
        assertEquals("City Rally", EventPreference.getInstance().eventResponse.name)
        // Check-in stores all 15 waypoints of the event.
        assertEquals(15L, TabtourApp.getWaypointBox().count())
        assertTrue(SettingsPreference.offlineDataDownloadCorrect(app()))
        assertTrue(File(UtilStorage.getPrivateDir(), "pictures/logo.png").exists())
        // The socket sign-in runs on its own thread; the team name appears only after the login
        // reply.
        waitFor("socket") { WebSocketMaster.getInstance().myTeam == "Team Blue" }
        assertTrue(latestDialogText().startsWith(app().getString(R.string.welcome_title)))
    }

    @Test
    fun menuOpensItsScreens() {
        val p = homeCheckedIn()
        mapOf(R.id.buttonInfo to BriefingScreen::class, R.id.buttonQuestList to QuestList::class,
            R.id.buttonScores to Highscore::class, R.id.headerLoginButton to Login::class,
            R.id.homeMenuProfile to Profile::class, R.id.homeMenuEvents to Events::class,
            R.id.homeMenuOpcall to OperatorCall::class, R.id.homeMenuImprint to Imprint::class,
            R.id.homeMenuChat to Chat::class).forEach { (id, type) ->
            p.v(id).performClick()
            val i = shadowOf(app()).nextStartedActivity
            assertEquals(type.java.name, i.component?.className)
            if (type == Chat::class) assertTrue(i.getBooleanExtra("chat_team_creation_allowed", false))
        }
        val welcome = ShadowDialog.getLatestDialog()
        // The map button opens a new dialog instead of an activity.
        p.v(R.id.buttonMap).performClick()
        assertNotSame(welcome, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(started())
        // Offline, the scores button shows a no-statistics dialog instead of opening Highscore.
        offline()
        p.v(R.id.buttonScores).performClick()
        assertEquals(app().getString(R.string.no_statistics_message), shadowOf(dialog()).message)
        assertNull(started())
    }

    @Test
    fun menuFollowsEventFlagsAndSignIn() {
        val c = Robolectric.buildActivity(Player::class.java).setup()
        val p = c.get()
        val ids = intArrayOf(R.id.homeMenuChat, R.id.homeMenuOpcall, R.id.homeMenuPhoto, R.id.homeMenuEmergency,
            R.id.homeMenuPackAndGo, R.id.homeMenuEvents)
        // A copy, so the flag edits below leave the server's event unchanged.
        val e = server.event.deepCopy()
        fun resume(signedIn: Boolean) {
            EventsUtil.chooseEvent(EventResponse(e))
            if (signedIn) SettingsPreference.storeToken("t") else SettingsPreference.deleteToken()
            // The test pauses and resumes Player so it applies the new event and token before
            // visibility is checked.
            c.pause().resume()
        }
        resume(true)
        // Signed in with default flags, every entry shows except Events.
        assertEquals(listOf(true, true, true, true, true, false), shown(p, *ids))
        resume(false)
        // Signed out, chat, operator call and photo hide, while emergency and pack-and-go stay.
        assertEquals(listOf(false, false, false, true, true, false), shown(p, *ids))
        // Every flag becomes false except downloadingOfflineDataAutomatically, which
        // startsWith("down") makes true; with an empty emergency picture as well, all six entries
        // hide.
        for (k in listOf("chatsAllowed", "opCallsAllowed", "galleryAllowed", "downloadingOfflineDataAutomatically"))
            e.addProperty(k, k.startsWith("down"))
        e.addProperty("evnotfallbild", "")
        resume(true)
        assertEquals(listOf(false, false, false, false, false, false), shown(p, *ids))
    }

    @Test
    fun tasksListOpensQuestOnTheTappedWaypoint() {
        homeCheckedIn().v(R.id.buttonQuestList).performClick()
        val c = Robolectric.buildActivity(QuestList::class.java, shadowOf(app()).nextStartedActivity).setup()
        val list = c.get().findViewById<ListView>(R.id.plainList)
        fun titles() = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        assertEquals(listOf("Town Hall", "Fountain", "Gate"), titles().take(3))
        // Secret Cellar stays out of the list while waypoint 15 has no quest check-in time.
        assertFalse("Secret Cellar" in titles())
        shadowOf(list).performItemClick(1)
        val quest = next(Quest::class.java)
        waitFor("quest") { quest.findViewById<TextView>(R.id.questTitle).text == "Colour (Station 2)" }
        waitFor("coin") { quest.findViewById<ImageView>(R.id.questIcon).drawable.intrinsicWidth == 16 }
        WebSocketMaster.getInstance().unregisterListener(quest) // as onDestroy would, for later tests
        // Giving waypoint 15 a check-in time makes it appear last after the resume.
        QuestListPreference.updateWaypoint(QuestListPreference.getWaypoint(15)!!.apply { setQuestCheckinTime(1) })
        c.pause().resume()
        assertEquals("Secret Cellar", titles().last())
        shadowOf(list).performItemClick(titles().size - 1)
        // Opening that entry marks the quest as a hidden waypoint.
        assertTrue(shadowOf(app()).nextStartedActivity.getBooleanExtra(Quest.PARAM_WAYPOINT_IS_HIDDEN, false))
    }

    @Test
    fun emergencyPictureOpensImageScreen() {
        homeCheckedIn().v(R.id.homeMenuEmergency).performClick()
        val i = shadowOf(app()).peekNextStartedActivity()
        assertEquals(listOf("emergency.png"), i.getStringArrayListExtra(ImageScreen.PARAM_FILEPATHS))
        // The emergency picture's base URL is the server base URL plus pictures/.
        assertEquals(SettingsPreference.getBaseUrl() + "pictures/", i.getStringExtra(ImageScreen.PARAM_BASE_URL))
        assertFalse(next(ImageScreen::class.java).isFinishing)
    }

    @Test
    fun packAndGoRetriesWhenOffline() {
        val p = homeCheckedIn()
        // Offline, pack-and-go shows a not-online dialog; its positive button retries once the
        // network is restored.
        val net = offline()
        p.v(R.id.homeMenuPackAndGo).performClick()
        assertEquals(app().getString(R.string.not_online_title), shadowOf(dialog()).title)
        shadowOf(cm).setActiveNetworkInfo(net)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val prefs = app().getSharedPreferences("tabtour", 0)
        // Success means a downloaded riddle picture plus stored player and person responses in the
        // tabtour preferences.
        waitFor("offline data") { File(UtilStorage.getPrivateDir(), "raetsel/riddle2.png").exists() &&
            prefs.getString("player_info_response", "")!!.contains("Team Blue") &&
            prefs.getString("person_response", "")!!.contains("Test Player") }
    }

    @Test
    fun galleryPhotoIsUploaded() {
        val p = homeCheckedIn()
        p.v(R.id.homeMenuPhoto).performClick()
        val camera = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Two bytes suffice; the test checks only that one upload reaches the server and the done
        // toast appears.
        val photo = File(app().cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        waitFor("upload") { server.galleryUploads == 1 }
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == app().getString(R.string.system_gallery_upload_done) }
    }

    @Test
    fun languageMenuStoresChoiceAndRestarts() {
        val p = homeCheckedIn()
        SettingsPreference.storeSelectedLanguage("en")
        p.v(R.id.homeMenuLanguage).performClick()
        val menu = dialog().listView.adapter
        val titles = (0 until menu.count).map { menu.getItem(it).toString() }
        assertFalse("English" in titles)
        // The current language is left out of the menu, leaving 11 choices.
        assertEquals(11, titles.size)
        val net = offline()
        // Offline, the choice is refused: the stored language stays en and a not-online dialog
        // appears.
        assertTrue(p.onContextItemSelected(RoboMenuItem(R.id.language_ger)))
        assertEquals("en", SettingsPreference.getSelectedLanguage())
        assertEquals(app().getString(R.string.not_online_title), shadowOf(dialog()).title)
        shadowOf(cm).setActiveNetworkInfo(net)
        p.v(R.id.homeMenuLanguage).performClick()
        shadowOf(dialog()).clickOnItem(titles.indexOf("Deutsch"))
        assertEquals("de", SettingsPreference.getSelectedLanguage())
        // A successful switch restarts through Splash and finishes Player.
        assertEquals(Splash::class.java.name, started())
        assertTrue(p.isFinishing)
    }

    @Test
    fun holdingBothHiddenButtonsTogglesHiddenEntries() {
        val p = Robolectric.buildActivity(Player::class.java).setup().get()
        val (l, r, events) = listOf(R.id.homeHiddenButtonLeft, R.id.homeHiddenButtonRight, R.id.homeMenuEvents).map { p.v(it) }
        // Releasing the right button early cancels, so 6 s later the entries are still hidden.
        touch(l, MotionEvent.ACTION_DOWN)
        touch(r, MotionEvent.ACTION_DOWN)
        touch(r, MotionEvent.ACTION_UP)
        main.idleFor(Duration.ofSeconds(6))
        assertEquals(View.GONE, events.visibility)
        // Holding both buttons reveals the entries after 5 s; at 4.9 s they are still gone.
        touch(r, MotionEvent.ACTION_DOWN)
        main.idleFor(Duration.ofMillis(4900))
        assertEquals(View.GONE, events.visibility)
        main.idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, events.visibility)
    }

    @Test
    fun chatAndOpcallMessagesRaiseTheBadge() {
        // The count lives in the WebSocketMaster singleton across tests, so it is reset first.
        WebSocketMaster.getInstance().resetUnread()
        val p = homeCheckedIn()
        waitFor("socket") { WebSocketMaster.getInstance().myTeam.isNotEmpty() }
        val badge = p.findViewById<TextView>(R.id.homeMenuChatCount)
        val client = otherTeam()
        // Each chat or opcall message raises the unread count by one, so the badge reads 1 and
        // then 2.
        client.send("""{"type":"chat","text":"hi"}""")
        waitFor("chat") { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text)
        client.send("""{"type":"opcall"}""")
        waitFor("opcall") { badge.text == "2" }
        client.close()
    }

    @Test
    fun demoBrandAfterFiveMinutesWithDialogOnce() {
        // Set on the server event before check-in, so the loaded event carries the demo flag.
        server.event.addProperty("demo", true)
        val c = Robolectric.buildActivity(Player::class.java)
        SettingsPreference.storeToken(homeToken())
        val p = c.setup().get()
        waitFor("check-in") { homeWelcomed(p) }
        val brand = p.v(R.id.demo_brand)
        // At 299 s neither the brand nor the demo dialog shows; one more second shows both.
        main.idleFor(Duration.ofSeconds(299))
        assertEquals(View.GONE, brand.visibility)
        assertFalse(latestDialogText().contains(app().getString(R.string.demo_mode_title)))
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, brand.visibility)
        assertEquals(app().getString(R.string.demo_mode_title), shadowOf(dialog()).title)
        // Clearing the recorded dialogs shows that the resume below does not open the demo dialog
        // again.
        ShadowAlertDialog.reset()
        c.pause().resume()
        assertEquals(View.VISIBLE, brand.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun checkInGoesOnOnlyAfterAllFourLoads() {
        val p = Robolectric.buildActivity(Player::class.java).setup().get()
        EventsUtil.chooseEvent(EventResponse(server.event))
        // Bound references to Player's four load flags, set and read directly.
        val flags = listOf(p::eventLoaded, p::brandingLoaded, p::spotsLoaded, p::offlineDataLoadedIfNeeded)
        for (skip in flags) {
            // Each round leaves one flag false, and check-in must then stop before the welcome
            // dialog.
            flags.forEach { it.set(it != skip) }
            p.doAfterEventCheckIn()
            main.idle()
            assertFalse(homeWelcomed(p))
        }
        flags.forEach { it.set(true) }
        p.doAfterEventCheckIn()
        main.idle()
        assertTrue(homeWelcomed(p))
        // After check-in goes on, all four flags are reset to false.
        assertTrue(flags.none { it.get() })
    }
}
