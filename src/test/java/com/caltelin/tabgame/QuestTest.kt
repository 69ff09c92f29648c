/*
 * Tests drive the Quest screen. open() signs in through Login, loads the event, binds a
 * LocationService set to a chosen latitude, and builds Quest for one waypoint id. Helpers then
 * click buttons, fill in and confirm dialogs, and feed scan or media results. The outcome is
 * checked through labels and through the server's waypoint JSON. Tests change server waypoints
 * before open() to set up the states they need.
 */
package com.caltelin.tabgame

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltelin.tabgame.R.id.*
import com.caltelin.tabgame.ibeacon.IBeaconManager
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.usecasecontroller.eventcontroller.UpdateEventController
import com.caltelin.tabgame.websockets.WebSocketMaster
import com.espoto.core.utils.UtilStorage
import com.espoto.vidinoti.UtilsVidinoti
import com.espoto.webview.EspotoWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The Quest screen against the server stand-in; the view state by waypoint status. */
class QuestTest : ServerTestBase() {
    /**
     * Kept so that answer() can pause and resume the screen and close() can destroy it.
     */
    private lateinit var ctl: ActivityController<Quest>
    private lateinit var q: Quest
    private lateinit var gps: LocationService

    /**
     * The default latitude, with longitude 8.5417, counts as on the spot; 47.39 is outside the 50
     * m check-in range, as checkInByType shows.
     */
    private fun open(id: Int, lat: Double = 47.3769) {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(loginButton).performClick()
        waitFor { SettingsPreference.isLoggedIn() }
        loadEvent(login)
        gps = Robolectric.setupService(LocationService::class.java)
        // Registers this service instance, so when Quest binds LocationService it gets this binder
        // and locations sent by at() reach the screen.
        shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), LocationService::class.java), gps.onBind(null))
        at(lat)
        ctl = Robolectric.buildActivity(Quest::class.java, Intent(app(), Quest::class.java).putExtra(Quest.PARAM_IN_WAYPOINT_ID, id)).setup()
        q = ctl.get()
        // The title is filled only after the waypoint has loaded, so the test waits for it.
        waitFor { txt(questTitle).isNotEmpty() }
    }

    @After
    fun close() { ctl.destroy() }

    private fun loadEvent(a: android.app.Activity) {
        UpdateEventController(a).execute()
        // The wait ends only when the stored endTime equals the server's, so it also detects the
        // reload after checkInByType changes endTime.
        waitFor { EventPreference.getInstance().eventResponse?.endTime == server.event["endTime"].asLong }
    }

    private fun at(lat: Double) = gps.onLocationChanged(Location("gps").apply { latitude = lat; longitude = 8.5417 })
    private fun txt(id: Int) = q.findViewById<TextView>(id).text.toString()
    private fun web() = q.findViewById<EspotoWebView>(questWebView).rawContent
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) = q.findViewById<View>(id).performClick().also { idle() }
    private fun status(id: Int) = server.getWaypoint(id)["status"].asString
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * The looper is run after the click so that work posted by the button's handler finishes.
     */
    private fun ok() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun type(edit: Int, s: String) = dialog().findViewById<EditText>(edit).setText(s)
    /**
     * Keeps the message: everything after the first '|' that latestDialogText puts between title
     * and message.
     */
    private fun msg() = latestDialogText().substringAfter('|')

    /**
     * Returns the new label; if the click leaves the label unchanged, waitFor times out.
     */
    private fun task(): String {
        val before = txt(questTaskButton)
        click(questTaskButton)
        waitFor("task button") { txt(questTaskButton) != before }
        return txt(questTaskButton)
    }

    /** Clicks the button and answers the activity it started for a result, while the screen is paused. */
    private fun answer(button: Int, data: Intent?, code: Int = RESULT_OK) {
        click(button)
        val started = shadowOf(q).nextStartedActivityForResult.intent
        // The result is delivered while the screen is paused, as Android does while the started
        // activity is in front.
        ctl.pause()
        shadowOf(q).receiveResult(started, code, data)
        ctl.resume()
        idle()
    }

    /**
     * The scanned code goes back in the UtilsVidinoti.EXTRA_RESULT extra.
     */
    private fun scan(button: Int, code: String) = answer(button, Intent().putExtra(UtilsVidinoti.EXTRA_RESULT, code))

    @Test
    fun showsWaypointAndNavigates() {
        open(1)
        // The five texts are, in order, title, header, points, distance and task button.
        assertEquals(listOf("Year (Station 1)", "Spot 1", "10", "0 m", "Check in"),
            listOf(questTitle, headerTitle, questPoints, questDistance, questTaskButton).map(::txt))
        assertEquals("Look at the door.", web())
        assertEquals(View.INVISIBLE, q.findViewById<View>(questTimeView).visibility)
        waitFor("gallery") { q.findViewById<View>(questGalleryView).visibility == View.VISIBLE }
        click(questNextTask)
        assertEquals(listOf("Colour (Station 2)", "1:00"), listOf(txt(questTitle), txt(questTime)))
        assertEquals("Solve", task())
        assertEquals("Which colour is the basin?", web())
        assertEquals(View.VISIBLE, q.findViewById<View>(questSeekBarView).visibility)
        // Two steps back from waypoint 2 pass 1 and land on 14, so the list wraps round.
        click(questPreviousTask)
        click(questPreviousTask)
        assertEquals(" (Station 14)", txt(questTitle))
        assertEquals(ContextCompat.getColor(q, R.color.red), q.findViewById<TextView>(questDistance).currentTextColor)
        click(questMapButton)
        // The map button passes the current waypoint id in the "waypoint_id" extra.
        assertEquals(14, shadowOf(app()).nextStartedActivity.getIntExtra("waypoint_id", 0))
    }

    @Test
    fun combatSpotSolvedByAnotherTeamClosesIt() {
        open(1)
        // The socket must be logged in with a known team before combat messages from another team
        // are handled.
        WebSocketMaster.getInstance().run { login(SettingsPreference.getToken(), 1, true); waitFor { myTeam.isNotEmpty() } }
        val other = otherTeam()
        // A combat message for another waypoint removes that waypoint with no dialog; one for the
        // shown waypoint shows the already-solved error, and OK closes the screen.
        other.send("""{"type":"combat","waypointId":2}""")
        waitFor { QuestListPreference.getWaypoint(2) == null }
        assertEquals("" to false, latestDialogText() to q.isFinishing)
        other.send("""{"type":"combat","waypointId":1}""")
        waitFor { msg() == q.getString(R.string.error_code_combat_spot_already_solved) }
        ok()
        assertTrue(q.isFinishing)
    }

    @Test
    fun checkInByType() {
        // Starting at 47.39 makes the location check-in fail with the 50 m message; moving to
        // 47.3769 lets it pass.
        open(1, 47.39)
        click(questTaskButton)
        assertTrue(msg().contains("within 50 m"))
        at(47.3769)
        assertEquals("Solve", task())
        click(questNextTask)
        assertEquals("Solve", task())
        // Waypoints 3 to 6 check in by other means: a QR code, beacon 4711 once its distance is
        // 2.0 (the message names 3,5 m before that), an AR code and a password.
        click(questNextTask)
        scan(questTaskButton, "WP:WP-3")
        waitFor { txt(questTaskButton) == "Solve" }
        click(questNextTask)
        click(questTaskButton)
        assertTrue(msg().contains("3,5 m"))
        IBeaconManager.getInstance(app()).bluLocs.put(4711, BlBluloc(4711).apply { lastKnownDistance = 2.0 })
        assertEquals("Solve", task())
        click(questNextTask)
        scan(questTaskButton, "ar-remote-5")
        waitFor { txt(questTaskButton) == "Solve" }
        click(questNextTask)
        click(questTaskButton)
        type(passwordInput, "nope")
        ok()
        assertEquals(q.getString(R.string.solving_password_wrong), msg())
        type(passwordInput, "secret")
        ok()
        waitFor { txt(questTaskButton) == "Solve" }
        // Each of waypoints 1 to 6 now has a check-in time on the server.
        assertTrue((1..6).all { server.getWaypoint(it)["checkInTimeStamp"].asLong > 0 })
        // After endTime is changed and the event reloaded, the next waypoint shows the event as
        // not active, both on the button and in the message.
        server.event.addProperty("endTime", 1700000000001)
        loadEvent(q)
        click(questNextTask)
        assertEquals("Event not active", txt(questTaskButton))
        click(questTaskButton)
        assertEquals("The event is not active.", msg())
    }

    @Test
    fun solveByQuestType() {
        (1..13).forEach { server.getWaypoint(it).addProperty("checkInType", "withoutGPS") }
        // Waypoint 2 gets a 5 s answer limit. "Blue" is typed but never confirmed, 6 s of looper
        // time pass, and the answer is sent anyway, so the status becomes "geloest".
        server.getWaypoint(2).addProperty("answerTimeLimit", 5)
        open(1)
        task()
        click(questTaskButton)
        // OK with an empty answer only shows a toast and keeps the dialog open, so the next answer
        // is typed into the same dialog.
        ok()
        assertEquals("Please enter an answer.", ShadowToast.getTextOfLatestToast())
        type(solveTextAnswer, "1900")
        ok()
        // The wrong year turns waypoint 1 to "versemmelt", which is why the final check leaves it
        // out.
        waitFor { status(1) == "versemmelt" && txt(questTaskButton) == "Show answer text" }
        click(questTaskButton)
        assertEquals("Year|Not quite.", latestDialogText())
        click(questNextTask)
        task()
        click(questTaskButton)
        type(solveTextAnswer, "Blue")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("time up") { status(2) == "geloest" && txt(questTaskButton) == "Show answer text" }
        click(questTaskButton)
        assertEquals("Colour|Right!", latestDialogText())
        // Waypoints 3 and 4 are choice lists: the first gets items 0 and 2, the second item 0,
        // each confirmed with OK.
        for (pick in listOf(listOf(0, 2), listOf(0))) {
            click(questNextTask)
            task()
            click(questTaskButton)
            pick.forEach { dialog().listView.performItemClick(null, it, 0) }
            ok()
        }
        // A small file under filesDir goes back as the media result for waypoints 5 and 6.
        val media = Intent().setData(Uri.fromFile(File(q.filesDir, "m").apply { writeText("m") }))
        repeat(2) {
            click(questNextTask)
            task()
            answer(questTaskButton, media)
        }
        click(questNextTask)
        assertEquals("Vote", task())
        click(questTaskButton)
        val list = dialog().findViewById<RecyclerView>(solveVotingList)
        // The RecyclerView needs this looper time to lay out its rows before they can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ok()
        // With one vote OK does not submit and only reports the missing vote; the second row
        // completes it.
        assertEquals("1 vote is still missing.", ShadowToast.getTextOfLatestToast())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ok()
        // Four steps go from waypoint 7 to 11, so 8 to 10 stay unsolved and the final check leaves
        // them out.
        repeat(4) { click(questNextTask) }
        task()
        scan(questTaskButton, "QR-11")
        click(questNextTask)
        task()
        scan(questTaskButton, "ar-solution-12")
        click(questNextTask)
        assertEquals("Show more", task())
        click(questTaskButton)
        assertEquals("Viewpoint|Thanks for visiting.", latestDialogText())
        waitFor("solved") { (2..13).filter { it !in 8..10 }.all { status(it) == "geloest" } }
    }

    @Test
    fun scanResults() {
        open(1)
        // Results from the QR button are told apart by content. An unknown WP code gives
        // qr_another_qr, and a URL with a scheme opens an ACTION_VIEW. One without a scheme gets
        // http added. Plain text shows in an untitled dialog, and WP:15 checks waypoint 15 in on
        // the server.
        scan(questQrButton, "WP:nope")
        assertEquals(q.getString(R.string.qr_another_qr), msg())
        scan(questQrButton, "https://example.org")
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).nextStartedActivity.action)
        scan(questQrButton, "example.org")
        assertEquals("http", shadowOf(app()).nextStartedActivity.data?.scheme)
        scan(questQrButton, "hello")
        assertEquals("|hello", latestDialogText())
        scan(questQrButton, "WP:15")
        waitFor("hidden check-in") { server.getWaypoint(15)["checkInTimeStamp"].asLong > 0 }
        scan(questArButton, "zzz")
        assertEquals(q.getString(R.string.ar_waypoint_not_found), msg())
        // Known AR and QR codes and the password move the screen to their waypoint (5, 3, 6); the
        // password "SECRET" matches the "secret" used in checkInByType.
        scan(questArButton, "ar-remote-5")
        assertEquals(" (Station 5)", txt(questTitle))
        scan(questQrButton, "WP:WP-3")
        assertEquals(" (Station 3)", txt(questTitle))
        click(questPwButton)
        type(passwordInput, "SECRET")
        ok()
        assertEquals(" (Station 6)", txt(questTitle))
        assertEquals("Solve", task())
    }

    @Test
    fun readAloud() {
        // The spoken text is "Bells ring", so the bracket tags and the style block are left out of
        // what is read aloud.
        server.getWaypoint(14)["quest"].asJsonObject.addProperty("description", "[b]Bells[/b]<style>p{}</style> ring")
        val sound = Uri.fromFile(File(UtilStorage.getPrivateDir() + "raetsel/sound1.wav"))
        // The file gets a 9000 ms duration so the shadow player can prepare it, and the listener
        // keeps the player that the screen creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), ShadowMediaPlayer.MediaInfo(9000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        open(14)
        // The TTS button first starts the voice-data check; a PASS result leads to a TextToSpeech
        // whose init the test then fires itself.
        answer(questTtsButton, null, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Bells ring", tts.lastSpokenText)
        q.findViewById<View>(questTtsButton).performLongClick()
        assertTrue(tts.isStopped)
        // Waypoint 13 plays its sound; a click pauses it, a second click resumes it, and a long
        // click stops it and rewinds to 0.
        click(questPreviousTask)
        waitFor("sound") { player?.isPlaying == true }
        click(questTtsButton)
        assertTrue(!player!!.isPlaying)
        click(questTtsButton)
        assertTrue(player!!.isPlaying)
        q.findViewById<View>(questTtsButton).performLongClick()
        assertEquals(false to 0, player!!.isPlaying to player!!.currentPosition)
    }

    @Test
    fun viewStateFollowsStatus() {
        mapOf(1 to "geloest", 2 to "versemmelt", 3 to "versemmelt", 4 to "geloest", 6 to "inaktiv", 8 to "geloest",
            9 to "geloest", 12 to "geloest", 13 to "geloest").forEach { (id, s) -> server.getWaypoint(id).addProperty("status", s) }
        server.getWaypoint(9)["quest"].asJsonObject.addProperty("afterAnswerRight", "Thanks")
        // A waypoint with no quest and questId 0 shows "Done".
        server.getWaypoint(12).apply { remove("quest"); addProperty("questId", 0) }
        open(1)
        // For a solved waypoint the description and the question are joined with "<br><br>".
        assertEquals("Look at the door. <br><br>In which year was it built?", web())
        // Reads the task button of waypoints 1 to 14 in order, stepping forward once after each
        // read.
        val got = (1..14).map { txt(questTaskButton).also { click(questNextTask) } }
        assertEquals(listOf("Show answer text", "Show answer text", "Not solved", "Solved", "Check in", "Not active yet",
            "Join the vote", "Voted", "Show more", "Join the vote", "Check in", "Done", "Show more", "Not active yet"), got)
    }
}
