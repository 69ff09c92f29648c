package com.caltelin.tabgame.host

import android.app.Activity
import com.caltelin.tabgame.ServerTestBase
import com.caltelin.tabgame.Splash
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host: launches Splash in Robolectric against the server stand-in, follows the app to the
 * screen it settles on and prints it. `-Dclick=<text>` clicks the view with that text there and
 * follows again (e.g. -Dclick="Sign in"). Run as the README says; not part of the test suite.
 */
class StartApp : ServerTestBase() {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(Splash::class.java).setup().get()
        screen = follow(screen)
        System.getProperty("click")?.let { label ->
            val views = ArrayList<android.view.View>()
            screen.window.decorView.findViewsWithText(views, label, android.view.View.FIND_VIEWS_WITH_TEXT)
            (views.firstOrNull { it is android.widget.Button } ?: views.last()).performClick()
            screen = follow(screen)
        }
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    /** Starts each activity the app opens until none follows, then returns the one in front. */
    private fun follow(start: Activity): Activity {
        val app = shadowOf(app())
        var front = start
        // The loop ends only after 1.5 s pass with no new activity. Each activity started or
        // resumed restarts that window.
        val quietUntil = { System.currentTimeMillis() + 1500 }
        var until = quietUntil()
        while (System.currentTimeMillis() < until) {
            waitFor { true }
            val intent = app.nextStartedActivity
            if (intent != null) {
                // Fails for an intent without an explicit component.
                val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                front = Robolectric.buildActivity(type, intent).setup().get()
                until = quietUntil()
            } else if (front.isFinishing) {
                // back to the screen below it: the home screen resumes
                front = Robolectric.buildActivity(com.caltelin.tabgame.Player::class.java).setup().get()
                until = quietUntil()
            }
            // Gives background threads time between polls of the started-activity list.
            Thread.sleep(50)
        }
        return front
    }
}
