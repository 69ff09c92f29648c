/*
 * A debug screen whose buttons each run one diagnostic action, such as listing stored files,
 * database boxes and request or websocket queues, reading crash reports and logcat, or starting
 * and stopping beacon scans. onResume shows the screen density and AR SDK version, makes this
 * activity the click listener of every test button and registers it for beacon callbacks, and
 * onPause undoes both. GPS events and beacon results share the testBluloc text view. GPS lines
 * accumulate in logText, newest first, while beacon results rebuild the view from foundBlulocs.
 * showGPSInfo controls whether GPS events are logged and is flipped by a button.
 */
package com.caltelin.tabgame

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.espoto.client.RequestClient
import com.espoto.core.callbacks.Callback
import com.espoto.core.utils.UtilStorage
import com.espoto.vidinoti.UtilsVidinoti
import com.microsoft.appcenter.crashes.Crashes
import com.caltelin.tabgame.activities.DefaultBackgroundActivity
import com.caltelin.tabgame.ibeacon.IBeaconManager
import com.caltelin.tabgame.ibeacon.bleScanner.BleError
import com.caltelin.tabgame.ibeacon.dataService.model.BlBluloc
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.preferences.WSClientQueuePreference
import com.caltelin.tabgame.system.Util
import com.caltelin.tabgame.timer.EspotoTimerManager
import com.caltelin.tabgame.views.QuestGalleryFragment
import com.caltelin.tabgame.views.welcome.WelcomeFragmentDialog
import com.caltelin.tabgame.websockets.WebSocketMaster
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Implements View.OnClickListener itself, so the single onClick dispatches on view id for every
 * button wired in setListener.
 */
class TestActivity : DefaultBackgroundActivity(), View.OnClickListener {

    /**
     * Numbers the GPS lines: it is reset to 0 on each service connection and incremented only for
     * updates that pass the null checks in onUpdateDistance.
     */
    private var count: Int = 0
    /**
     * Previous fix used to compute the moved distance; it stays null until onServiceConnected runs
     * with showGPSInfo on, so onUpdateDistance logs nothing before that.
     */
    private var lastLocation: Location? = null

    /**
     * Formatted beacon lines in arrival order; only the start-scan button clears it, so lines from
     * every interval of one scan pile up, including repeats of the same id.
     */
    private val foundBlulocs = ArrayList<String>()
    /**
     * Starts true, so GPS lines are logged until the toggle button turns this off.
     */
    private var showGPSInfo: Boolean = true
    /**
     * Text of the testBluloc view for GPS events; new lines are prepended and it is reset only
     * when GPS info is switched back on.
     */
    private var logText = ""

    override fun getActivityTitle(): String? {
        return "TEST"
    }

    override fun getVisibilityOfFooterForDefaultBranding(): Int {
        return View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_layout)
    }

    override fun onResume() {
        super.onResume()

        // Falls back to 1.0 if the metrics lookup throws, so the info text is still set.
        var density = 1.0
        try {
            density = resources.displayMetrics.density.toDouble()
        } catch (e: NullPointerException) {
            Log.e(LOG_TAG, "Error reading device density", e)
        }

        Log.d(LOG_TAG, "--MODEL: " + android.os.Build.MODEL)

        val info = "Density: " + density + " \n" +
                "AR version: " + UtilsVidinoti.getSDKVersion()

        val testDensity = findViewById<TextView>(R.id.testDensity)
        testDensity.setText(info)


        // Wired on every resume and detached in onPause by passing null, so buttons react only
        // between the two.
        setListener(this);

        // Paired with the unregister call in onPause.
        IBeaconManager.getInstance(this).registerIBeaconsListener(this)
    }

    override fun onPause() {
        super.onPause()
        setListener(null)
        IBeaconManager.getInstance(this).unregisterIBeaconsListener(this)
    }

    override fun onClick(v: View) {
        // Vibrates on every click before dispatching on the view id.
        Util.singleButtonVibration(this)
        when (v.id) {
            R.id.testFast -> {
                Log.d(LOG_TAG, "-- Fast Test --")

                // Both callbacks are empty, so the outcome of the permission request is ignored
                // here.
                requestStoragePermission(Callback { }, Callback { })

            }

            R.id.testDatabase -> logQuestListDB()

            R.id.testCheckZip -> {
                val appDir = UtilStorage.getPrivateDirectory(this)

                Log.d(LOG_TAG, "-------------------------")
                Log.d(LOG_TAG, "--appDir: " + appDir.absolutePath + " \t[" + appDir.length() + "]")

                logFiles(appDir)
            }

            // Deletes the directory from getPrivateDir(), which is a different call from the
            // getPrivateDirectory(this) listed by the check button.
            R.id.testClearZip -> UtilStorage.deleteDirectory(UtilStorage.getPrivateDir())

            R.id.testShowQueue -> {
                val requests = RequestClient.queueGetAll(null)
                for (request in requests) {
                    Log.d(LOG_TAG, "--OfflineRequestObject: " + request)
                }
            }

            R.id.testClearFirstQueue -> {
                // Only the head of the queue is cancelled, by its tag; nothing happens when there
                // is no first request.
                val firstRequest = RequestClient.getFirstRequest()
                if (firstRequest != null) {
                    RequestClient.cancelRequest(firstRequest.requestTag)
                }
            }

            R.id.testShowSingleStatistics -> startActivity(Intent(applicationContext, StatisticsSingleTeam::class.java))

            R.id.testForceCrash -> {
                // The explicit throw makes this click end in an uncaught exception even when the
                // test crash call returns normally.
                Crashes.generateTestCrash()
                throw NullPointerException("Forced crash to send report to Hockey")
            }

            R.id.testPrintCrash -> {
                // Both App Center calls return futures, and get() blocks the UI thread until each
                // one resolves.
                val hasCrashed = Crashes.hasCrashedInLastSession()
                if (hasCrashed.get()) {
                    Log.e(LOG_TAG, "++++Crash report++++")
                    val report = Crashes.getLastSessionCrashReport().get()
                    Log.e(LOG_TAG, "--Time: " + report.appErrorTime)
                    Log.e(LOG_TAG, "--Thread: " + report.threadName, report.throwable)
                } else {
                    Log.d(LOG_TAG, "--No crashes")
                }

            }

            R.id.testToggleGpsInfo -> {
                // Switching GPS info on clears the old text before the status line is prepended,
                // while switching it off keeps it. For example, going from true leaves "show GPS
                // false" above the previous lines.
                showGPSInfo = !showGPSInfo
                if (showGPSInfo) {
                    logText = ""
                }
                logText = "show GPS $showGPSInfo\n$logText"

                val tv = findViewById<TextView>(R.id.testBluloc)
                tv.setText(logText)
            }

            R.id.testWebview -> {
                val dialog = WelcomeFragmentDialog()
                dialog.show(supportFragmentManager, "WELCOME_DIALOG")
            }

            R.id.testClearToken -> {
                SettingsPreference.deleteToken()
            }


            R.id.testShowWsQueue -> {

                // The stored queue is asserted non-null, so a null result throws before anything
                // is logged.
                val wsMessages = WSClientQueuePreference.getInstance().get(this)
                for (message in wsMessages!!) {
                    Log.d(LOG_TAG, "--$message")
                }

            }

            R.id.testShowLog -> {
                // getLogcat clears the device log buffer after reading it, so a second click shows
                // only lines written since the first.
                Log.d(LOG_TAG, "--Logcat: \n" + getLogcat())
            }

            R.id.testShowTimers -> EspotoTimerManager.printTimeTags()

            R.id.testShowGallery -> {
                // Acts only when the fragment with this tag is present and is a
                // QuestGalleryFragment, and only if waypoint number 13 exists.
                val gal = supportFragmentManager.findFragmentByTag("QUEST_GALLERY_FRAGMENT")

                if (gal is QuestGalleryFragment) {
                    val wp = QuestListPreference.getWaypointByNr(13)
                    if (wp != null) {
                        gal.updateGallery(wp.waypointId, false, wp)
                    }
                }
            }

            R.id.testStartBluScan -> {
                // Drops earlier results; the view itself changes only when the next beacon line is
                // added.
                foundBlulocs.clear()
                IBeaconManager.getInstance(this).startScanLoop(false)
            }

            R.id.testStopBluScan -> {
                IBeaconManager.getInstance(this).stopScanning()
            }
        }
    }

    override fun scannerNotAvailable() {
        Log.e(LOG_TAG, "---scannerNotAvailable")

    }

    override fun initializationFailed(failure: BleError) {
        if (failure == BleError.BLUETOOTH_NOT_ENABLED) {
            // onActivityResult starts the scan loop on RESULT_OK without checking this request
            // code.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
        } else {
            Util.showAlertOkay(this, getString(R.string.error_code_error), "Not Supported", null, false)

        }
    }

    override fun scanIntervalStopped() {
        // After each scan interval, walks every entry of the beacon map and adds only those with a
        // positive last known distance, so the "not Found" branch of addFoundBlueloc is never
        // reached from here.
        super.scanIntervalStopped()
        val bluLocs = IBeaconManager.getInstance(this).getBluLocs()
        for (index in 0 until bluLocs.size()) {
            val blueLoc = bluLocs.valueAt(index)
            if (blueLoc != null) {
                if (blueLoc.getLastKnownDistance() > 0) {
                    addFoundBlueloc(blueLoc)
                }

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any OK result restarts the scan loop, for example after the user enables Bluetooth from
        // the request above.
        if (resultCode == Activity.RESULT_OK) {
            IBeaconManager.getInstance(this).startScanLoop(false)

        }
    }

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        super.onServiceConnected(componentName, iBinder)
        // Resets count and seeds lastLocation so later onUpdateDistance calls can compute
        // movement; distances from Location.distanceTo are in metres.
        if (showGPSInfo) {
            val eventLocation = EventPreference.getInstance().getEventLocation(this)
            val dist = getCurrentLocation().distanceTo(eventLocation)
            count = 0
            logText = "GPS connected: " + dist + " acc=" + getCurrentLocation().accuracy + "\n" + logText

            val tv = findViewById<TextView>(R.id.testBluloc)
            tv.setText(logText)

            lastLocation = getCurrentLocation()
        }
    }

    override fun onUpdateDistance(location: Location?) {
        super.onUpdateDistance(location)
        if (showGPSInfo) {
            val eventLocation = EventPreference.getInstance().getEventLocation(this)
            val lastLoc = lastLocation

            // If any of the three is null the update is dropped and lastLocation stays the same.
            // The first logged update after a connect reads "GPS1 …" because count was reset to 0.
            if (eventLocation != null && location != null && lastLoc != null) {
                val dist = location.distanceTo(eventLocation)
                val moved = location.distanceTo(lastLoc)
                count++
                logText = "GPS" + count + " " + dist + " acc=" + location.accuracy + " moved=" + moved + "\n" + logText

                val tv = findViewById<TextView>(R.id.testBluloc)
                tv.setText(logText)

                lastLocation = location
            }
        }
    }

    /**
     * Appends one formatted line and redraws the whole list, newest first. For example, after A, B
     * and C are added in that order, the view shows C, B, A.
     */
    private fun addFoundBlueloc(blue: BlBluloc) {
        val sb = StringBuilder()
        if (blue.getLastKnownDistance() <= 0) {
            sb.append("[id: ").append(blue.getId()).append(", not Found]\n")
        } else {
            sb.append("[id: ").append(blue.getId()).append(", dst: ").append(blue.getLastKnownDistance()).append("]\n")
        }
        foundBlulocs.add(sb.toString())

        // newest entries first
        val sb2 = StringBuilder()
        for (index in foundBlulocs.size - 1 downTo 0) {
            sb2.append(foundBlulocs.get(index))
        }

        val tv = findViewById<TextView>(R.id.testBluloc)
        tv.setText(sb2.toString())
    }

    /**
     * Walks the tree depth-first and logs every regular file with its length in bytes; a path that
     * is missing or is not a directory logs nothing.
     */
    private fun logFiles(files: File) {
        if (files.exists() && files.isDirectory) {
            for (innerFile in files.listFiles()) {

                if (innerFile.isDirectory) {
                    logFiles(innerFile)
                } else {
                    Log.d(LOG_TAG, "--File: " + innerFile.absolutePath + " \t[" + innerFile.length() + "]")
                }
            }
        }


    }

    /**
     * Logs the count and every entry of four boxes from TabtourApp; the waypoint and group-action
     * lists are asserted non-null.
     */
    private fun logQuestListDB() {
        Log.d(LOG_TAG, "--getWaypointBox: " + TabtourApp.getWaypointBox().count())
        for (wp in TabtourApp.getWaypointBox().all!!) {
            Log.d(LOG_TAG, "--getWaypoint: $wp")
        }

        Log.d(LOG_TAG, "--getQuestBox: " + TabtourApp.getQuestBox().count())
        for (quest in TabtourApp.getQuestBox().all) {
            Log.d(LOG_TAG, "--getQuest: " + quest)
        }

        Log.d(LOG_TAG, "--getGroupBox: " + TabtourApp.getGroupBox().count())
        for (group in TabtourApp.getGroupBox().all) {
            Log.d(LOG_TAG, "--getGroup: " + group)
        }

        Log.d(LOG_TAG, "--getGroupActionBox: " + TabtourApp.getGroupActionBox().count())
        for (groupAction in TabtourApp.getGroupActionBox().all!!) {
            Log.d(LOG_TAG, "--getGroupAction: " + groupAction)
        }
    }

    /**
     * Builds a report of player, team, language, event, density and server time, followed by the
     * dumped log. If gathering the metadata throws, that part is left empty and the log still
     * follows.
     */
    private fun getLogcat(): String {

        var metadata = ""
        try {
            // get density
            var density = 1.0
            try {
                density = resources.displayMetrics.density.toDouble()
            } catch (e: NullPointerException) {
                Log.e(LOG_TAG, "Error reading device density", e)
            }

            // get Meta data
            val person = SettingsPreference.getPlayerID()
            val userTeam = WebSocketMaster.getInstance().getMyTeam()
            val currentLang = SettingsPreference.getSelectedLanguage()
            val currentEvent = SettingsPreference.getSelectedEvent()
            val currentServerTime = EventPreference.getInstance().getCurrentServerTimeAsString(this)

            metadata = "PersonId: \t$person\nUserTeam: \t$userTeam\nLanguage: \t$currentLang\n" +
                    "EventId: \t$currentEvent\nDensity: \t" + density.toString() +
                    "\nServerTime: \t" + currentServerTime

        } catch (e: Exception) {
            Log.e(LOG_TAG, "could not set meta data", e)
        }

        var logString = ""
        try {
            // "-d" dumps the current buffer and exits, and the filter "*:D" keeps debug level and
            // above for every tag.
            val log = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "*:D"))
            val bufferedReader = BufferedReader(InputStreamReader(log.getInputStream()))
            var output: ArrayList<String> = ArrayList()

            // read all lines, each cut to at most 300 characters
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                if (line.length > 300)
                    line = line.substring(0, 300)

                output.add(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()

            val sb = StringBuilder()

            // keep only the last 500 lines
            if (output.size > 500) {
                // For example, with 1200 lines read, subList(700, 1200) keeps the newest 500, and
                // copying them into a new ArrayList detaches them from the full list.
                output = ArrayList(output.subList(output.size - 500, output.size))
            }

            for (c in output) {
                sb.append(c)
                sb.append(System.getProperty("line.separator"))
            }
            logString = sb.toString()
            try {
                // Clears the buffer only after the dump has been read; a failure here is logged,
                // and the text already gathered is still returned.
                Runtime.getRuntime().exec(arrayOf("logcat", "-c"))
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error reading Log", e)
            } catch (e: java.lang.Error) {
                Log.e(LOG_TAG, "Error reading Log", e)
            }

        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error reading Log", e)
        } catch (e: java.lang.Error) {
            Log.e(LOG_TAG, "Error reading Log", e)
        }

        // A blank line separates the two parts, either of which may be empty after a caught
        // failure.
        return metadata + "\n\n" + logString
    }

    /**
     * Passing this activity wires every test button to onClick, and passing null detaches them. A
     * button id handled in onClick must also be listed here to respond.
     */
    private fun setListener(ch: View.OnClickListener?) {
        findViewById<Button>(R.id.testFast).setOnClickListener(ch)
        findViewById<Button>(R.id.testForceCrash).setOnClickListener(ch)
        findViewById<Button>(R.id.testPrintCrash).setOnClickListener(ch)
        findViewById<Button>(R.id.testClearToken).setOnClickListener(ch)
        findViewById<Button>(R.id.testWebview).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowGallery).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowSingleStatistics).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowQueue).setOnClickListener(ch)
        findViewById<Button>(R.id.testClearFirstQueue).setOnClickListener(ch)
        findViewById<Button>(R.id.testCheckZip).setOnClickListener(ch)
        findViewById<Button>(R.id.testClearZip).setOnClickListener(ch)
        findViewById<Button>(R.id.testToggleGpsInfo).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowTimers).setOnClickListener(ch)
        findViewById<Button>(R.id.testDatabase).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowWsQueue).setOnClickListener(ch)
        findViewById<Button>(R.id.testStartBluScan).setOnClickListener(ch)
        findViewById<Button>(R.id.testStopBluScan).setOnClickListener(ch)
        findViewById<Button>(R.id.testShowLog).setOnClickListener(ch)
    }

    companion object {
        /**
         * The simple class name serves as the tag for all log output on this screen.
         */
        val LOG_TAG = TestActivity::class.java.simpleName!!
    }

}
