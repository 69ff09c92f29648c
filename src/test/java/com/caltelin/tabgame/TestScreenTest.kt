package com.caltelin.tabgame

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltelin.tabgame.R.id.*
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.system.UseCase
import com.espoto.client.RequestClient
import com.google.gson.JsonObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The test screen's buttons. */
class TestScreenTest : ServerTestBase() {

    /**
     * Only the latitude changes between fixes; longitude and a 5 m accuracy stay fixed.
     */
    private fun loc(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 8.5417; accuracy = 5f }

    private fun start(): TestActivity {
        // This runs before the activity is built, so the event is already stored when the
        // activity's lifecycle starts.
        EventPreference.getInstance().saveEventResponse(app(), EventResponse(server.event))
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(loc(47.3770))
        // Robolectric binds no services itself. This maps LocationService's component to the
        // binder of a service it has set up, so the activity's bindService connects.
        shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), LocationService::class.java),
            Robolectric.setupService(LocationService::class.java).onBind(null))
        return Robolectric.buildActivity(TestActivity::class.java).setup().get()
    }

    private fun TestActivity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun TestActivity.log() = findViewById<TextView>(testBluloc).text.toString()
    /**
     * The main looper is paused under Robolectric. This moves its clock forward by ms and runs the
     * tasks due by then; 0 runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun buttons() {
        val a = start()
        // The connection fails and queueWhenOffline is true, so RequestClient puts the request in
        // its offline queue on a background thread. waitFor polls until it is there.
        RequestClient.post(UseCase.SOLVE, "http://127.0.0.1:1/", JsonObject(), true, {}, {})
        waitFor("queued") { RequestClient.getFirstRequest() != null }
        val tag = RequestClient.getFirstRequest().requestTag
        SettingsPreference.storeToken("t")
        File(a.filesDir, "pictures/x.png").apply { parentFile.mkdirs(); writeText("x") }
        QuestListPreference.updateWaypointFromJson(JsonObject().apply {
            add("waypoint", server.getWaypoint(1).deepCopy().apply { addProperty("wegpunktNummer", 13) }) })
        // Clicks run in this order, all before a single idle(). The assertions below check each
        // button's visible effect.
        a.click(testFast, testDatabase, testCheckZip, testShowQueue, testPrintCrash, testShowWsQueue, testShowLog,
            testShowTimers, testClearFirstQueue, testClearZip, testClearToken, testShowSingleStatistics, testWebview, testShowGallery)
        idle()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains("android.permission.READ_EXTERNAL_STORAGE"))
        assertTrue(RequestClient.queueGetAll(null).none { it.requestTag == tag })
        assertFalse(File(a.filesDir, "pictures").exists())
        assertFalse(SettingsPreference.isLoggedIn())
        assertEquals(StatisticsSingleTeam::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
        assertTrue(latestDialogText().startsWith(a.getString(R.string.welcome_title)))
        assertEquals(View.VISIBLE, a.findViewById<View>(questGalleryView).visibility)
        assertEquals(2, a.findViewById<ViewGroup>(questGalleryContainer).childCount)
        assertThrows(NullPointerException::class.java) { a.click(testForceCrash) }
    }

    @Test
    fun gpsInfoAndBeaconScan() {
        val a = start()
        idle()
        // The log text is the assertion message, so a failure shows what was written.
        assertTrue(a.log(), a.log().startsWith("GPS connected: 11"))
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(loc(47.3771))
        idle()
        assertTrue(a.log(), a.log().startsWith("GPS1 22"))
        // The first toggle turns the display off and keeps the earlier GPS line. The second turns
        // it back on, and the log then holds only the header.
        a.click(testToggleGpsInfo)
        assertTrue(a.log().startsWith("show GPS false\nGPS1"))
        a.click(testToggleGpsInfo)
        assertEquals("show GPS true\n", a.log())
        val adapter = app().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        a.click(testStartBluScan)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val frame = byteArrayOf(26, -1, 0x4C, 0, 2, 0x15, *ByteArray(16), 0, 1, 0, 7, -59)
        // single() fails unless exactly one scan callback was registered by the start button.
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(null, ScanRecord.parseFromBytes(frame), -59, 0))
        // Moves the clock 4 s ahead, so delayed tasks run before the log is read.
        idle(4000)
        assertEquals("[id: 7, dst: 1.0]\n", a.log())
        a.click(testStopBluScan)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
