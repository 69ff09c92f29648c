/*
 * Gives each test a new GameServer and points the app's base and socket URLs at it. After the test
 * it closes the shared WebSocketMaster and stops the server. The helpers poll the main looper for
 * results that arrive on other threads and build the next started activity. They also read the
 * newest alert dialog and collect visible texts.
 */
package com.caltelin.tabgame

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.websockets.WebSocketMaster
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.GameServer

/** Starts the server stand-in on free loopback ports and points the app's settings at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTestBase {
    lateinit var server: GameServer

    @Before
    fun startServer() {
        server = GameServer(0, 0)
        server.start()
        // The URLs are built from httpPort and socketPort after start(), since the ports were
        // requested as 0.
        SettingsPreference.setBaseUrl("http://127.0.0.1:${server.httpPort}/")
        SettingsPreference.setSocketUrl("ws://127.0.0.1:${server.socketPort}/")
    }

    @After
    fun stopServer() {
        // WebSocketMaster is one shared instance, so its connection is closed here and does not
        // reach the next test's server.
        WebSocketMaster.getInstance().close()
        server.stop()
    }

    /** Runs the main looper until the condition holds (the requests answer on other threads). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // The limit is 10 s of real time. Each round idles the looper, then checks the condition,
        // then sleeps 20 ms so other threads can post. A condition that holds at once returns with
        // no sleep.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun app(): TabtourApp = RuntimeEnvironment.getApplication() as TabtourApp

    /** The next activity that the app started, built with its intent and brought to resumed. */
    fun <T : Activity> next(type: Class<T>): T {
        val intent = shadowOf(app()).nextStartedActivity ?: throw AssertionError("no activity started")
        // Kotlin's assert only runs with JVM assertions enabled, but the intent is taken from the
        // queue either way.
        assert(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun latestDialogText(): String {
        // Returns "" if no alert was shown, otherwise "title|message" with an empty part for a
        // missing title or message, for example "|hello".
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: return ""
        return (shadowOf(dialog).title?.toString() ?: "") + "|" + (shadowOf(dialog).message?.toString() ?: "")
    }

    /**
     * Collects texts depth first in child order; a view that is not VISIBLE is skipped together
     * with all its children.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
