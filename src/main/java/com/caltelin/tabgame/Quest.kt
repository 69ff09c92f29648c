/*
 * Shows one waypoint on a single screen: its description or task text, sound or spoken text,
 * answer timer, distance and icon, plus one main button that checks in, opens the solving flow or
 * shows after-answer text. Nothing about the waypoint is cached here: each access looks it up
 * again in QuestListPreference by waypointId. updateTask turns that record into viewState and the
 * hasQR/hasAR/hasPW, isInfoSpot and shouldCheckIn flags, then redraws every section from them. The
 * first draw happens when the waypoint list callback arrives after initQuest. Scanner results are
 * saved in onActivityResult and handled only in the next onResume by checkQrAndArResult, which can
 * check in, open a URL or switch to another waypoint. Click listeners are attached only between
 * onResume and onPause.
 */
package com.caltelin.tabgame

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.util.Patterns
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.espoto.client.RequestClient
import com.espoto.client.download.SimpleDownloadListener
import com.espoto.client.responses.ErrorResponse
import com.espoto.core.callbacks.Callback
import com.espoto.core.utils.UtilStorage
import com.espoto.pixcore.EspotoPixCoreActivity
import com.espoto.pixcore.model.ImageData
import com.espoto.pixcore.model.ImageToLoadSettings
import com.espoto.pixcore.utils.UtilGlide
import com.espoto.vidinoti.UtilsVidinoti
import com.espoto.vidinoti.enums.EspotoQRType
import com.espoto.vidinoti.models.EspotoQR
import com.espoto.webview.EspotoWebView
import com.caltelin.tabgame.activities.BrandableNestedActivity
import com.caltelin.tabgame.dialogs.OnSubmitListener
import com.caltelin.tabgame.dialogs.PasswordCheckInDialog
import com.caltelin.tabgame.enums.CheckInType
import com.caltelin.tabgame.enums.QuestType
import com.caltelin.tabgame.enums.WaypointDetailsViewState
import com.caltelin.tabgame.enums.WaypointStatus
import com.caltelin.tabgame.exceptions.UseCaseControllerException
import com.caltelin.tabgame.ibeacon.IBeaconManager
import com.caltelin.tabgame.listeners.BaseQuestClickListener
import com.caltelin.tabgame.listeners.QuestSolveARClickListener
import com.caltelin.tabgame.listeners.QuestSolveMultipleChoiceClickListener
import com.caltelin.tabgame.listeners.QuestSolvePhotoClickListener
import com.caltelin.tabgame.listeners.QuestSolveQRClickListener
import com.caltelin.tabgame.listeners.QuestSolveTextClickListener
import com.caltelin.tabgame.listeners.QuestSolveVideoClickListener
import com.caltelin.tabgame.listeners.QuestSolveVotingClickListener
import com.caltelin.tabgame.listeners.WaypointPassClickListener
import com.caltelin.tabgame.model.PasswordInformation
import com.caltelin.tabgame.model.QuestDB
import com.caltelin.tabgame.model.WaypointDB
import com.caltelin.tabgame.model.lists.LoadingBehavior
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.system.DrawableStorage
import com.caltelin.tabgame.system.EventsUtil
import com.caltelin.tabgame.system.MapFunctions
import com.caltelin.tabgame.system.TTS
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.system.Util
import com.caltelin.tabgame.timer.FlexibleTimer
import com.caltelin.tabgame.usecasecontroller.checkincontroller.CheckInController
import com.caltelin.tabgame.usecasecontroller.solvecontroller.SendArSolutionController
import com.caltelin.tabgame.usecasecontroller.solveinfocontroller.AutoCheckInController
import com.caltelin.tabgame.usecasecontroller.solveinfocontroller.WaypointPassController
import com.caltelin.tabgame.views.QuestGalleryFragment
import com.caltelin.tabgame.views.SeekBarWithText

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity is its own click and long-click listener and receives the waypoint-list callbacks,
 * so setListeners(this) and setWaypointListResponseClb(this) both hand over this instance.
 */
class Quest : BrandableNestedActivity<Serializable>(), View.OnClickListener,
    View.OnLongClickListener,
    IWaypointResponseCallback {

    /**
     * This id is the key for every waypoint lookup. It is 0 when the start intent has no extra,
     * and it changes on next/previous navigation or when a scan or password picks another visible
     * waypoint.
     */
    private var waypointId: Int = 0
    /**
     * Only ACTIVE_TASK is carried through updateTask, and only for an aktiv waypoint. Every other
     * value is worked out again from the waypoint status each time.
     */
    private var viewState: WaypointDetailsViewState = WaypointDetailsViewState.ACTIVE_DESCRIPTION
    private var checkInType: CheckInType = CheckInType.withGPS
    /**
     * Stays true until the waypoint has a positive checkInTimeStamp. After that, check-in just
     * switches the screen to the task view and no controller is called.
     */
    private var shouldCheckIn = true
    /**
     * Copied from the waypoint in updateTask. When it is true, the QR, AR and password check-in
     * types skip their scanner or dialog and check in directly.
     */
    private var isQrCheckInDone = false
    /**
     * Set in onActivityResult and consumed in onResume by checkQrAndArResult, which treats an
     * empty string as no result and clears both values afterwards.
     */
    private var resultQR = ""
    private var resultAR = ""
    /**
     * Built for the quest's lsgType when the view enters ACTIVE_TASK. It gets task-button clicks
     * and timeIsUp calls from the answer timer.
     */
    private var checkedInClickListener: BaseQuestClickListener? = null

    /**
     * Recomputed in updateToDistance. Every check-in type listed there except withGPS counts as in
     * range, so only GPS check-in depends on the measured distance.
     */
    private var isInRange = false
    private var hideDistance = false
    /**
     * Holds the return value of setEventActiveOrInactiveIfTimeHasCome, refreshed on each distance
     * update and on each task-button press.
     */
    private var hasActiveEvent = false

    private var cdTimer: FlexibleTimer? = null
    /**
     * Stops updateTimer from starting a second countdown while one runs. cancelTimer resets it
     * together with cdTimer.
     */
    private val timerIsRunning = AtomicBoolean(false)

    /**
     * True when the waypoint has no quest (questId 0). Such a spot is passed rather than solved,
     * and the back button then closes the screen instead of going back to the description.
     */
    private var isInfoSpot = false
    /**
     * False when the current view has a sound file. The TTS button then plays or pauses
     * mediaPlayer instead of speaking the text.
     */
    private var useTTS = true
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by the back button so the next fillWebViewWithText leaves the web view's
     * fullscreen-playback setting as it is, exactly once.
     */
    private var dontSetShouldPlayFullscreenOnce = false

    /**
     * Toggled by every menu button and reset to false by updateTask. updateMenuButtons shows or
     * hides the menu row from it.
     */
    private var menuButtonClicked = false
    private var hasQR = false
    private var hasAR = false
    private var hasPW = false
    internal var myTTS: TTS? = null

    /**
     * Button labels taken from the event settings when the screen is created. They are not
     * reloaded while it stays open.
     */
    private var customTaskCheckIn = ""
    private var customTaskSolve = ""
    private var customTaskAAC = ""
    private var customTaskPass = ""
    private var showHeader = true
    /**
     * Resource switches that let the menu offer QR, AR or password check-in for any waypoint, not
     * just the current one.
     */
    private var showContextQRButton = true
    private var showContextARButton = true
    private var showContextPWButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quest)

        val event = EventPreference.getInstance().getEventResponse()

        customTaskCheckIn = EventPreference.getInstance().getCustomTaskCheckIn(this, event)
        customTaskSolve = EventPreference.getInstance().getCustomTaskSolve(this, event)
        customTaskAAC = EventPreference.getInstance().getCustomTaskAAC(this, event)
        customTaskPass = EventPreference.getInstance().getCustomTaskPass(this, event)
        // Without an event response the header is shown.
        showHeader = event?.showQuestDetailHeader ?: true

        showContextQRButton = resources.getBoolean(R.bool.showContextQRButton)
        showContextARButton = resources.getBoolean(R.bool.showContextARButton)
        showContextPWButton = resources.getBoolean(R.bool.showContextPWButton)

        // A missing waypoint-id extra leaves waypointId at 0, so the waypoint lookups return
        // whatever QuestListPreference has for id 0.
        intent.extras?.let {
            waypointId = it.getInt(PARAM_IN_WAYPOINT_ID)
            // A hidden waypoint is opened on its own, so the next/previous arrows are made
            // invisible and it cannot be left for its neighbours.
            if(it.getBoolean(PARAM_WAYPOINT_IS_HIDDEN, false)){
                findViewById<ImageView>(R.id.questPreviousTask).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.questNextTask).visibility = View.INVISIBLE
            }
        }
        Log.i(LOG_TAG, "onCreate with waypointId: $waypointId")
        // Registers for the waypoint-list and socket callbacks that later call updateTask,
        // onGroupActionCountDown and combatSpotHasBeenSolvedBySomeone.
        setWaypointListResponseClb(this)
        registerSocketMessageListener(this)
        hideDistance = EventPreference.getInstance().isGPSDisabled()
        findViewById<TextView>(R.id.questPointsTitle).text = EventPreference.getInstance().getPointsName(this)

        // The web view and seek bar are set up before initQuest, so they are ready whenever the
        // list callback triggers updateTask.
        initWebView()
        initTimer()
        initQuest()
    }

    override fun onResume() {
        super.onResume()
        // Registered again on every resume so this screen receives the list callbacks after coming
        // back from another screen.
        setWaypointListResponseClb(this)
        if (showHeader) {
            findViewById<RelativeLayout>(R.id.questTop).visibility = View.VISIBLE
        }
        else {
            findViewById<RelativeLayout>(R.id.questTop).visibility = View.GONE
        }
        // Listeners exist only while the screen is resumed; onPause removes them with
        // setListeners(null).
        setListeners(this)
        // Restarts the countdown that onPause cancelled. The elapsed time is worked out again from
        // the stored check-in time, so the pause is not lost.
        updateTimer()
        // onActivityResult runs before onResume when returning from a scanner, so this is where
        // the saved QR/AR result gets handled.
        checkQrAndArResult()
    }

    override fun onPause() {
        super.onPause()
        setListeners(null)
        // cancelTimer also hides the seek bar and clears timerIsRunning, letting updateTimer start
        // a fresh countdown on resume.
        cancelTimer()
        mediaPlayer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the TTS engine and releases the media player. Setting the player to null
        // stops later calls such as stopTextToSpeech from touching a released player.
        myTTS?.shutdown()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both helpers see every result. A result meant for one scanner is expected to leave the
        // other string empty, and empty means no result to checkQrAndArResult.
        resultQR = EventsUtil.handleActivityResult(requestCode, resultCode, data)
        Log.d(LOG_TAG, "--resultQR: $resultQR")
        resultAR = UtilsVidinoti.handleARResult(requestCode, resultCode, data)
        Log.d(LOG_TAG, "--resultAR: $resultAR")

        // When the TTS engine install check reports success for this result, startup is tried
        // again.
        myTTS?.let {
            if (it.onCheckIfTtsEngineIsInstalled(this, requestCode, resultCode, data)) {
                startUpTTS()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the waypoint id and view state so a recreated screen can come back to the task
        // view instead of the description.
        outState.putInt(PARAM_IN_WAYPOINT_ID, waypointId)
        outState.putSerializable(PARAM_VIEW_STATE, viewState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        waypointId = savedInstanceState.getInt(PARAM_IN_WAYPOINT_ID)
        // Android calls this after onCreate, so the restored waypointId and viewState replace the
        // values onCreate set, and onResume then works with them.
        viewState = savedInstanceState.getSerializable(PARAM_VIEW_STATE) as WaypointDetailsViewState
    }


    override fun getActivityTitle(): String {
        return getString(R.string.activity_title_quest)
    }

    //region CLICKLISTENER

    override fun onClick(v: View) {
        // Every handled click vibrates once, including clicks that are then refused.
        Util.singleButtonVibration(v.context)
        when (v.id) {
            // The more button only flips menuButtonClicked; the updateMenuButtons call at the end
            // of onClick shows or hides the menu.
            R.id.questMoreButton -> menuButtonClicked = !menuButtonClicked
            // The icon and the map button both toggle the menu before opening the map, so the menu
            // state matches the toggle whenever the screen comes back.
            R.id.questIcon, R.id.questMapButton -> {
                menuButtonClicked = !menuButtonClicked
                goToMap()
            }
            R.id.questQrButton -> {
                menuButtonClicked = !menuButtonClicked
                // The scanner opens only while the event is active; otherwise
                // isEventActiveAndShowDialog has already shown the inactive alert.
                if (isEventActiveAndShowDialog()) {
                    UtilsVidinoti.startQRScanner(this)
                }
            }
            R.id.questArButton -> {
                menuButtonClicked = !menuButtonClicked
                goToARView()
            }
            R.id.questPwButton -> {
                menuButtonClicked = !menuButtonClicked
                // selectAny is true here, so a password belonging to another waypoint can switch
                // the screen to that waypoint.
                showPasswordDialog(true, false)
            }
            R.id.questTaskButton -> {
                taskButtonClicked()
            }
            R.id.questTtsButton -> checkTextToSpeak()
            // Navigation resets to the description first; otherwise updateTask would keep
            // ACTIVE_TASK for a neighbour that was never checked in.
            R.id.questNextTask -> {
                stopTextToSpeech()
                viewState = WaypointDetailsViewState.ACTIVE_DESCRIPTION
                waypointId = QuestListPreference.getNextWaypointId(waypointId)
                updateTask()
            }
            R.id.questPreviousTask -> {
                stopTextToSpeech()
                viewState = WaypointDetailsViewState.ACTIVE_DESCRIPTION
                waypointId = QuestListPreference.getPreviousWaypointId(waypointId)
                updateTask()
            }
        }
        // Runs after every click, including the task and navigation buttons, so the menu row
        // always matches menuButtonClicked.
        updateMenuButtons()
    }
    //endregion

    //region LONGCLICKLISTENER

    override fun onLongClick(v: View): Boolean {
        Util.singleButtonVibration(v.context)
        when (v.id){
            R.id.questTtsButton -> {
                // A long press on the TTS button stops speech and rewinds any sound file to the
                // start.
                stopTextToSpeech()
            }
        }
        // Returning false leaves the event unconsumed, so Android also delivers the normal click
        // on release and checkTextToSpeak runs after the stop.
        return false
    }
    //endregion

    //region BACKBUTTON

    override fun onBackPressed() {
        // Back steps from the task view to the description only for quests. From any other state,
        // or on an info spot, it closes the screen.
        if (viewState == WaypointDetailsViewState.ACTIVE_TASK && !isInfoSpot) {
            Util.singleButtonVibration(this)
            viewState = WaypointDetailsViewState.ACTIVE_DESCRIPTION
            // Stops the description from starting fullscreen playback again when the user steps
            // back to it.
            dontSetShouldPlayFullscreenOnce = true
            updateTask()
        } else {
            super.onBackPressed()
        }
    }
    //endregion


    override fun onWaypointListRetrieved() {
        // Success and failure both redraw, so the screen shows whatever waypoint data is currently
        // cached.
        updateTask()
    }

    override fun errorRetrievingWaypointList(errorResponse: ErrorResponse?) {
        updateTask()
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        super.onServiceConnected(className, service)
        // Once the service is bound, distance, range and button colours are worked out from the
        // current location.
        updateToDistance()
    }

    override fun onEventTimerFinish() {
        // The event-timer callback may arrive off the main thread, and updateTask touches views,
        // so it is posted to the UI thread.
        runOnUiThread() {
            updateTask()
        }
    }

    override fun onUpdateDistance(location: Location?) {
        super.onUpdateDistance(location)
        updateToDistance()
    }

    override fun onGroupActionCountDown() {
        super.onGroupActionCountDown()
        val waypointDB = QuestListPreference.getWaypoint(waypointId)
        // The screen closes when the waypoint is gone, not in game, or aktiv/inaktiv with a group
        // target that is no longer active. It calls super.onBackPressed directly, so the
        // task-to-description step in this class's onBackPressed is skipped.
        if (waypointDB == null || !waypointDB.isInGame() || ((waypointDB.status == WaypointStatus.aktiv || waypointDB.status == WaypointStatus.inaktiv) && waypointDB.groupDB.target != null && !waypointDB.groupDB.target.isActive())) {
            runOnUiThread {
                super.onBackPressed()
            }
        }
    }

    override fun scanIntervalStopped() {
        // Runs the distance update without a new location once the beacon scan interval stops.
        onUpdateDistance(null)
    }

    override fun combatSpotHasBeenSolvedBySomeone() {
        // The alert appears only when the current waypoint can no longer be found; confirming it
        // finishes the screen.
        if(waypoint == null){
            Util.showAlertOkay(this,getString(R.string.error_code_combat_spot_already_solved),
                getString(R.string.error_code_combat_spot_already_solved_title),Callback { finish() },false)
        }
    }

    //region PUBLIC

    fun updateView(waypointId: Int, isToCheckIn: Boolean) {
        // Updates for other waypoints are ignored, because this screen shows one id at a time.
        if (waypointId != this.waypointId) {
            return
        }
        // A check-in moves the view to the task. updateTask keeps ACTIVE_TASK only if the waypoint
        // status is still aktiv, and then builds the solve listener.
        if (isToCheckIn) {
            viewState = WaypointDetailsViewState.ACTIVE_TASK
        }
        stopTextToSpeech()
        updateTask()
    }

    fun updateViewAfterSolving(waypointId: Int) {
        // Speech stops even when the solved waypoint is not the one on screen.
        stopTextToSpeech()
        if (waypointId != this.waypointId) {
            return
        }

        updateTask()
    }

    //endregion

    //region PRIVATE

    private fun initQuest() {
        // Asks for the list only if it is empty. The answer comes back through
        // onWaypointListRetrieved or errorRetrievingWaypointList, and both call updateTask.
        QuestListPreference.retrieveWaypointList(this, LoadingBehavior.LoadListIfEmpty, this)
    }

    private fun initWebView() {
        // The web view is given a transparent background, the app text colour, the RTL setting and
        // the enclosing scroll view before any text is loaded.
        findViewById<EspotoWebView>(R.id.questWebView).setBackgroundColor(Color.TRANSPARENT)
        findViewById<EspotoWebView>(R.id.questWebView).setTextColor(getString(R.string.app_webview_text_color))
        findViewById<EspotoWebView>(R.id.questWebView).setUseRTL(SettingsPreference.isRTLLanguage(this))
        findViewById<EspotoWebView>(R.id.questWebView).setParentView(findViewById<ScrollView>(R.id.questScrollView))
        findViewById<EspotoWebView>(R.id.questWebView).setListener(object : EspotoWebView.OnWebViewListener {
            override fun getCurrentActivity(): EspotoPixCoreActivity = this@Quest

            override fun addToHtmlHeader(): String {
                return ""
            }

            override fun onPageFinished(webView: EspotoWebView) {}

            // Returns false for every link, so link handling stays with the web view.
            override fun onLinkClicked(link: String) = false
        })
    }

    private fun initTimer() {
        findViewById<SeekBarWithText>(R.id.questSeekBar).setTextView(findViewById(R.id.questSeekBarTime))
        // The touch listener consumes every touch, so the seek bar only displays the remaining
        // time and cannot be dragged.
        findViewById<SeekBarWithText>(R.id.questSeekBar).setOnTouchListener { _, _ -> true }
    }

    /**
     * The default argument is evaluated at each call, so a plain updateTask() always reads the
     * waypoint for the current waypointId.
     */
    private fun updateTask(waypointDB: WaypointDB? = this.waypoint) {
        Log.i(LOG_TAG, "updateTask with waypointId: $waypointId")
        // Speech, timer and menu are reset before redrawing. Cancelling the timer also makes
        // updateTimer start a countdown for the data now on screen.
        stopTextToSpeech()
        cancelTimer()
        menuButtonClicked = false

        // With a null waypoint the state fields keep their previous values, and the section
        // updaters below run with null, so most of them change nothing.
        waypointDB?.let {
            isInfoSpot = it.questId == 0L
            checkInType = it.checkInType
            // A stored timestamp of 0 or less means the waypoint has not been checked in yet.
            shouldCheckIn = it.checkInTimeStamp <= 0
            isQrCheckInDone = it.isQrCheckInDone

            // Status decides the view: inaktiv, geloest and versemmelt map straight to INACTIVE,
            // SOLVED and FOZZLED. An aktiv waypoint stays in ACTIVE_TASK only if it was already
            // there; otherwise it shows the description.
            viewState = when (it.status) {
                WaypointStatus.inaktiv -> WaypointDetailsViewState.INACTIVE
                WaypointStatus.geloest -> WaypointDetailsViewState.SOLVED
                WaypointStatus.versemmelt -> WaypointDetailsViewState.FOZZLED
                WaypointStatus.aktiv -> {
                    if (viewState == WaypointDetailsViewState.ACTIVE_TASK) {
                        checkedInClickListener = getCheckedInClickListener(it)
                        WaypointDetailsViewState.ACTIVE_TASK
                    } else {
                        WaypointDetailsViewState.ACTIVE_DESCRIPTION
                    }
                }
            }

            // QR is offered for any waypoint when QR check-in is globally enabled and the context
            // button is allowed. Otherwise it is offered only for a QR quest in task, solved or
            // fozzled view. The quest getter looks up the current waypointId, not the passed
            // record.
            hasQR = if (QuestListPreference.getHavingQr(this) && showContextQRButton) {
                true
            } else {
                quest?.lsgType == QuestType.qr && viewStateIsFailedOrSolvedOrToBeSolved()
            }

            // AR also counts as available when the waypoint itself uses AR check-in, even with the
            // context AR button turned off.
            hasAR = if (QuestListPreference.getHavingAr(this) && (showContextARButton || checkInType == CheckInType.withAR)) {
                true
            } else {
                quest?.lsgType == QuestType.ar && viewStateIsFailedOrSolvedOrToBeSolved()
            }

            hasPW = QuestListPreference.getHavingPw(this) && showContextPWButton
        }

        // Order matters here. updateTimer and the text, TTS and gallery updaters need the
        // viewState computed above, and updateButtons needs the hasActiveEvent and isInRange
        // values that updateToDistance sets just before it.
        updateHeader(waypointDB)
        updateIcon(waypointDB)
        updateTimer(waypointDB)
        updateWebViewText(waypointDB)
        updateTTS(waypointDB)
        updateGallery(waypointDB)
        updateMenuButtons()
        updateToDistance(waypointDB)
        updateButtons(waypointDB)
    }

    private fun updateHeader(waypointDB: WaypointDB? = this.waypoint) {
        waypointDB?.let {
            setActivityTitle()
            // Points are shown as the raw number from the waypoint.
            findViewById<TextView>(R.id.questPoints).text = "${it.points}"
            setWaypointTime(waypointDB)
            setWaypointTitle(waypointDB)
        }
    }

    private fun updateIcon(waypointDB: WaypointDB? = this.waypoint) {
        // A key with a bundled drawable uses that drawable. Any other key (drawableId -1) is
        // loaded from a PNG of the same name in the private coins folder.
        val drawableKey = DrawableStorage.getWaypointImageKey(waypointDB)
        val drawableId = DrawableStorage.getWaypointDrawableId(drawableKey)

        if (drawableId > -1) {
            findViewById<ImageView>(R.id.questIcon).setImageDrawable(ContextCompat.getDrawable(
                TabtourApp.getAppContext(), drawableId))
        } else {
            val filePath = UtilStorage.getPrivateDir() + Constants.PATH_COINS + drawableKey + ".png"
            val file = File(filePath)
            // The file's size is copied into the Glide settings, and the waypoint's fallback
            // drawable is used as the placeholder until the image loads.
            val loadedImageData = ImageData(file)

            val imageSettings = ImageToLoadSettings(
                TabtourApp.getCurrentActivity(),
                Glide.with(TabtourApp.getCurrentActivity() as FragmentActivity))
            imageSettings.imageView = findViewById(R.id.questIcon)
            imageSettings.setPlaceHolderRes(DrawableStorage.getWaypointFallbackDrawableId(waypointDB))
            imageSettings.height = loadedImageData.height
            imageSettings.width = loadedImageData.width

            UtilGlide.loadImage(loadedImageData, imageSettings)
        }
    }

    private fun updateMenuButtons() {
        // Each time the menu opens, all three context buttons are hidden first and then shown only
        // for the flags set by updateTask. The TTS button is always shown.
        if (menuButtonClicked) {
            findViewById<LinearLayout>(R.id.questMenuButtons).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.questTtsButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.questQrButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.questArButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.questPwButton).visibility = View.GONE

            if (hasQR) {
                findViewById<ImageButton>(R.id.questQrButton).visibility = View.VISIBLE
            }
            if (hasAR) {
                findViewById<ImageButton>(R.id.questArButton).visibility = View.VISIBLE
            }
            if (hasPW) {
                findViewById<ImageButton>(R.id.questPwButton).visibility = View.VISIBLE
            }

        } else {
            // A closed menu hides the whole row, including the TTS button.
            findViewById<LinearLayout>(R.id.questMenuButtons).visibility = View.GONE
        }
    }

    private fun updateTimer(waypointDB: WaypointDB? = this.waypoint) {
        // The bar shows only for a task view with a positive answerTimeLimit, which is in seconds.
        if (waypointDB == null || viewState != WaypointDetailsViewState.ACTIVE_TASK || waypointDB.answerTimeLimit <= 0) {
            findViewById<RelativeLayout>(R.id.questSeekBarView).visibility = View.GONE
            return
        }

        if (waypointDB.answerTimeLimit > 0 && !timerIsRunning.get()) {
            // if time limit > 0 and no timer, start timer!
            val timeToWait = (waypointDB.answerTimeLimit * 1000 + 300).toLong()
            // The current server time is used both as "now" and as the check-in time when none has
            // been stored yet.
            val checkInTimeStampInMillis = EventPreference.getInstance().getCurrentServerTimeStamp(this)

            var savedCheckInTimeStamp = waypointDB.checkInTimeStamp
            // The first time the timer is shown for a waypoint without a check-in time, the
            // current server time is recorded on the waypoint, so elapsed time counts from here.
            if(savedCheckInTimeStamp <= 0){
                waypointDB.setQuestCheckinTime(checkInTimeStampInMillis)
                savedCheckInTimeStamp = checkInTimeStampInMillis
            }

            // For example, 20000 ms after check-in with a 60 s limit, elapsedTime is 20000, which
            // is below 60300, so the countdown starts with 20000 ms already passed.
            val elapsedTime = checkInTimeStampInMillis - savedCheckInTimeStamp

            // If the limit is already used up, timeIsUp goes to the solve listener only while the
            // waypoint is still aktiv, and no countdown is started.
            if (elapsedTime >= timeToWait) { // time is up!
                if (waypointDB.status == WaypointStatus.aktiv) {
                    checkedInClickListener?.timeIsUp()
                }
                findViewById<RelativeLayout>(R.id.questSeekBarView).visibility = View.GONE
            } else {
                // still time left
                setUpSeekBar(timeToWait)
                setUpCountdownTimer(timeToWait)
                // The timer is created with the full time and then told how much has already
                // passed, so seek bar and countdown start partway through.
                cdTimer?.startWithPassedTime(elapsedTime) //set timer
                timerIsRunning.set(true)

                findViewById<RelativeLayout>(R.id.questSeekBarView).visibility = View.VISIBLE
            }

        }
    }

    private fun updateTTS(waypointDB: WaypointDB? = this.waypoint) {
        // The sound file follows the view: description sound for ACTIVE_DESCRIPTION and INACTIVE,
        // task sound for ACTIVE_TASK, SOLVED and FOZZLED, and the waypoint's own description sound
        // when there is no quest. Only the first file of each list is used.
        var mediaName = ""
        waypointDB?.let {
            mediaName = if(it.quest != null){
                when (viewState) {
                    WaypointDetailsViewState.ACTIVE_DESCRIPTION -> it.quest?.descriptionSound?.firstOrNull()
                    WaypointDetailsViewState.ACTIVE_TASK -> it.quest?.taskSound?.firstOrNull()
                    WaypointDetailsViewState.SOLVED, WaypointDetailsViewState.FOZZLED -> it.quest?.taskSound?.firstOrNull()
                    WaypointDetailsViewState.INACTIVE -> it.quest?.descriptionSound?.firstOrNull()
                } ?: ""
            }
            else {
                it.descriptionSound.firstOrNull() ?: ""
            }
        }

        // With no sound file the TTS button speaks the text instead.
        if (mediaName.isEmpty()) {
            useTTS = true
        } else {
            useTTS = false
            // An ImageData record serves as the media descriptor: file under the private puzzle
            // folder, named by mediaName, with the base URL for download.
            val mediaData = ImageData()
            mediaData.setFilePath(UtilStorage.getPrivateDir() + Constants.PATH_RAETSEL)
            mediaData.setFileName(mediaName)
            mediaData.setFileUrl(QuestListPreference.getBaseUrl(this))

            // A cached file plays right away; otherwise it is downloaded first.
            if (mediaData.getFile().exists()) {
                initPlayer(mediaData)
            } else {
                downloadSoundMedia(mediaData)
            }
        }
    }

    private fun downloadSoundMedia(mediaData: ImageData) {
        val serverFile = ServerFile(mediaData)
        // Finished, failed and cancelled downloads all go on to initPlayer. MediaPlayer.create
        // returns null for a file it cannot open, which leaves mediaPlayer null and the TTS button
        // without effect.
        RequestClient.downloadFile(UseCase.GET_VIDEO_FILE, serverFile, object : SimpleDownloadListener() {
                override fun onDownloadFinished(countSuccess: Int) {
                    initPlayer(mediaData)
                }

                override fun onDownloadFinishedWithException(exception: Exception) {
                    initPlayer(mediaData)
                }

                override fun onDownloadCancelled() {
                    initPlayer(mediaData)
                }
            }, false)
    }

    private fun initPlayer(mediaData: ImageData) {
        // The download callback can arrive after the screen is destroyed, and creating a player
        // then would leak it.
        if (isDestroyed) return
        // Any earlier waypoint's player is released before it is replaced.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mediaData.getFile()))
        // Sound plays on its own only in the description and task views. For solved, fozzled or
        // inactive waypoints it waits for the TTS button.
        if (viewState == WaypointDetailsViewState.ACTIVE_DESCRIPTION || viewState == WaypointDetailsViewState.ACTIVE_TASK) {
            mediaPlayer?.start()
        }
    }

    private fun updateWebViewText(waypointDB: WaypointDB? = this.waypoint) {
        waypointDB?.let {
            // Quests show description or task according to the view. Solved and fozzled quests
            // show both, with two line breaks between them, and a waypoint without a quest shows
            // its own text.
            if (it.quest != null) {
                when (viewState) {
                    WaypointDetailsViewState.ACTIVE_DESCRIPTION -> {
                        fillWebViewWithText(it.quest!!.description)
                    }
                    WaypointDetailsViewState.ACTIVE_TASK -> {
                        fillWebViewWithText(it.quest!!.task)
                    }
                    WaypointDetailsViewState.INACTIVE -> {
                        fillWebViewWithText(it.quest!!.description)
                    }
                    WaypointDetailsViewState.SOLVED, WaypointDetailsViewState.FOZZLED -> {
                        fillWebViewWithText(it.quest!!.description + " <br><br>" + it.quest!!.task)
                    }
                }
            } else {
                fillWebViewWithText(it.text)
            }
        }
    }

    private fun updateGallery(waypointDB: WaypointDB? = this.waypoint) {
        // The gallery container is always hidden here. The fragment, found by its tag, still gets
        // the waypoint and whether the task view is active.
        findViewById<LinearLayout>(R.id.questGalleryView).visibility = View.GONE
        val fragment = supportFragmentManager.findFragmentByTag("QUEST_GALLERY_FRAGMENT") as? QuestGalleryFragment
        if (fragment != null && waypointDB != null) {
            fragment.updateGallery(waypointDB.waypointId, viewState == WaypointDetailsViewState.ACTIVE_TASK, waypointDB)
        }
    }

    private fun updateToDistance(waypointDB: WaypointDB? = this.waypoint) {
        // The event may switch between active and inactive because of time, so the button colour
        // and label always use a fresh value.
        hasActiveEvent = EventPreference.getInstance().setEventActiveOrInactiveIfTimeHasCome(this)
        waypointDB?.let {
            // The distance is recalculated from the last known location before the range check.
            it.updateDistance(currentLocation)
            isInRange = MapFunctions.isInRangeForCheckin(it) || it.checkInType == CheckInType.withoutGPS ||
                    it.checkInType == CheckInType.withQR || it.checkInType == CheckInType.withIBeacon ||
                    it.checkInType == CheckInType.withAR || it.checkInType == CheckInType.withPassword

            // With distance hidden, it is shown only for iBeacon check-in on Android 4.3 or newer
            // with a beacon distance of 0 or more, and then in the default colour. INVISIBLE keeps
            // the layout space.
            if (hideDistance) {
                if (checkInType == CheckInType.withIBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    val beaconDistance = IBeaconManager.getInstance(TabtourApp.getCurrentActivity()).getDistanceToBluLoc(waypointDB)
                    if (beaconDistance >= 0) {
                        findViewById<TextView>(R.id.questDistance).text = it.distanceFromHereAsGermanString
                        findViewById<LinearLayout>(R.id.questDistanceView).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.questDistanceView).visibility = View.INVISIBLE
                    }
                } else {
                    findViewById<LinearLayout>(R.id.questDistanceView).visibility = View.INVISIBLE
                }
            } else {
                // With distance shown, green means in range and red means too far, following
                // isInRange.
                findViewById<TextView>(R.id.questDistance).text = it.distanceFromHereAsGermanString
                if (isInRange) {
                    findViewById<TextView>(R.id.questDistance).setTextColor(ContextCompat.getColor(this, R.color.green))
                } else {
                    findViewById<TextView>(R.id.questDistance).setTextColor(ContextCompat.getColor(this, R.color.red))
                }
                findViewById<LinearLayout>(R.id.questDistanceView).visibility = View.VISIBLE
            }

            // The task button colour is refreshed here as well, so it follows location updates
            // between full redraws; this applies only to the description view of an active event.
            if (viewState == WaypointDetailsViewState.ACTIVE_DESCRIPTION && hasActiveEvent) {
                if (isInRange) {
                    findViewById<Button>(R.id.questTaskButton).background = ContextCompat.getDrawable(this, R.drawable.tg_btn_green)
                } else {
                    findViewById<Button>(R.id.questTaskButton).background = ContextCompat.getDrawable(this, R.drawable.tg_btn_red)
                }
            }
        }
    }

    private fun updateButtons(waypointDB: WaypointDB? = this.waypoint) {
        waypointDB?.let {
            // Grey with the inactive label stays in place for active views while the event is
            // inactive. Solved, fozzled and inactive views keep the grey background with their own
            // label.
            var newText = getString(R.string.quest_event_not_active)
            var background = ContextCompat.getDrawable(this, R.drawable.tg_btn_grey)

            when (viewState) {
                WaypointDetailsViewState.ACTIVE_DESCRIPTION -> {
                    if (hasActiveEvent) {
                        // In the description view an info spot shows the pass label, a voting
                        // quest its own label and any other quest the check-in label. The button
                        // is green or red depending on range.
                        newText = if (isInfoSpot) {
                            customTaskPass
                        } else {
                            if (it.quest?.lsgType == QuestType.voting) {
                                getString(R.string.quest_aktiv_voting)
                            } else {
                                customTaskCheckIn
                            }
                        }
                        background = if (isInRange) {
                            ContextCompat.getDrawable(this, R.drawable.tg_btn_green)
                        } else {
                            ContextCompat.getDrawable(this, R.drawable.tg_btn_red)
                        }
                    }
                }
                WaypointDetailsViewState.ACTIVE_TASK -> {
                    if (hasActiveEvent) {
                        // In the task view the button is always green. It shows the pass label for
                        // info spots, a voting label for voting quests and otherwise the solve
                        // label.
                        newText = if (isInfoSpot) {
                            customTaskPass
                        } else {
                            if (it.quest?.lsgType == QuestType.voting) {
                                getString(R.string.quest_solve_voting)
                            } else {
                                customTaskSolve
                            }
                        }
                        background = ContextCompat.getDrawable(this, R.drawable.tg_btn_green)
                    }
                }
                WaypointDetailsViewState.FOZZLED -> {
                    newText = getString(R.string.quest_failed)
                    // If the quest has text for a wrong answer, the label changes to the
                    // after-answer label, which the button then opens.
                    if (it.quest?.afterAnswerWrong?.isNotEmpty() == true) {
                        newText = customTaskAAC
                    }
                }
                WaypointDetailsViewState.SOLVED -> {
                    newText = getString(R.string.quest_solved)
                    // Quests with right-answer text use the after-answer label, or its voting
                    // version for votes. A voting quest without that text gets the solved-vote
                    // label, and other quests keep the solved label.
                    if (it.quest != null) {
                        if (it.quest?.afterAnswerRight?.isNotEmpty() == true) {
                            newText = customTaskAAC
                            if (it.quest?.lsgType == QuestType.voting) {
                                newText = getString(R.string.quest_after_answer_voting)
                            }
                        } else if (it.quest?.lsgType == QuestType.voting) {
                            newText = getString(R.string.quest_solved_voting)
                        }
                    } else {
                        // A passed info spot shows the passed label, or the after-answer label
                        // when it has after-answer text.
                        newText = if (it.afterAnswer.isEmpty()) {
                            getString(R.string.quest_passed)
                        } else {
                            getString(R.string.quest_after_answer_voting)
                        }
                    }
                }
                WaypointDetailsViewState.INACTIVE -> {
                    newText = getString(R.string.quest_inactive)
                }
            }
            findViewById<Button>(R.id.questTaskButton).text = newText
            findViewById<Button>(R.id.questTaskButton).background = background
        }
    }

    private fun fillWebViewWithText(preparedText: String) {
        findViewById<EspotoWebView>(R.id.questWebView)?.let {
            // The skip flag from the back button is used once and then cleared, so later texts set
            // the fullscreen flag again.
            if (dontSetShouldPlayFullscreenOnce) {
                dontSetShouldPlayFullscreenOnce = false
            } else {
                // Fullscreen playback is allowed only in the active description and task views.
                it.setShouldPlayFullscreenOnce(viewState ==  WaypointDetailsViewState.ACTIVE_DESCRIPTION ||
                        viewState ==  WaypointDetailsViewState.ACTIVE_TASK)
            }
            it.setRawContent(preparedText)
        }
    }

    private fun setActivityTitle(waypointDB: WaypointDB? = this.waypoint) {
        waypointDB?.let {
            val event = EventPreference.getInstance().getEventResponse()
            val taskName = EventPreference.getInstance().getCustomTaskName(this, event)
            // When the event shows task numbers, the title is built from the quest_tabspot format
            // with the task name and wegpunktNummer. Otherwise it is just the task name.
            val title = if (event?.showTaskNr == true) {
                val formattedTitle = getString(R.string.quest_tabspot)
                String.format(formattedTitle, taskName, waypointDB.wegpunktNummer)
            } else {
                taskName
            }
            findViewById<TextView>(R.id.headerTitle).text = title
        }
    }



    private fun setWaypointTime(waypointDB: WaypointDB? = this.waypoint) {
        waypointDB?.let {
            // A limit of 0 hides the time row while keeping its space. Any other value is turned
            // into milliseconds for the text.
            if (it.answerTimeLimit == 0) {
                findViewById<LinearLayout>(R.id.questTimeView).visibility = View.INVISIBLE
            } else {
                findViewById<LinearLayout>(R.id.questTimeView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.questTime).text = SeekBarWithText.getTimeText(it.answerTimeLimit * 1000L)
            }
        }
    }

    private fun setWaypointTitle(waypointDB: WaypointDB? = this.waypoint) {
        // For example, a quest called Tower at station 3 gets the title "Tower (" + station label
        // + " 3)". A null waypoint clears the title.
        val sb = StringBuilder()
        waypointDB?.let {
            if (it.quest != null) {
                sb.append(it.quest?.name)
            } else {
                sb.append(it.title)
            }
            if (it.stationNummer != 0) {
                sb.append(" (")
                sb.append(TabtourApp.getCurrentActivity().getString(R.string.quest_station))
                sb.append(" ")
                sb.append(it.stationNummer)
                sb.append(")")
            }
        }
        findViewById<TextView>(R.id.questTitle).text = sb.toString()
    }

    private fun taskButtonClicked(waypointDB: WaypointDB? = this.waypoint) {
        if (waypointDB == null) {
            return
        }
        // Event state and distance are refreshed before deciding. isInRange itself still comes
        // from the last updateToDistance call.
        hasActiveEvent = EventPreference.getInstance().setEventActiveOrInactiveIfTimeHasCome(this)
        waypointDB.updateDistance(currentLocation)

        when (viewState) {
            WaypointDetailsViewState.ACTIVE_DESCRIPTION -> {
                //wenn Kriterium nicht erreicht, eine Message zeigen
                if (!hasActiveEvent) {
                    // With the event inactive, the press only shows an alert and changes nothing.
                    Util.showAlertOkay(this, getString(R.string.error_code_event_is_inactive), "")
                } else {
                    // Out of range, a message with the waypoint's current range is shown and the
                    // press stops there.
                    if (!isInRange) {
                        val range = waypointDB.getCurrentRange(false)
                        val message = String.format(this.getString(R.string.quest_too_far), range)
                        Util.showAlertOkayWithoutTitle(this, message)
                        return
                    }

                    // Before the first check-in, the check-in type decides what happens; once
                    // checked in, checkInWaypoint just opens the task view.
                    if (shouldCheckIn) {
                        when (checkInType) {
                            CheckInType.withGPS, CheckInType.withoutGPS -> {
                                checkInWaypoint()
                            }
                            CheckInType.withQR -> {
                                // Without an earlier QR check-in the scanner opens. Its result
                                // comes back through onActivityResult and checkQrAndArResult,
                                // which checks in when the code matches this waypoint.
                                if (isQrCheckInDone) {
                                    checkInWaypoint()
                                } else {
                                    EventsUtil.startQRScanner(this)
                                }
                            }
                            CheckInType.withIBeacon -> {
                                val distance = waypointDB.distance
                                // A beacon check-in needs a valid beacon distance no greater than
                                // WaypointDB.BEACON_RANGE; otherwise the too-far message is shown.
                                if (waypointDB.isValidBeaconDistance && distance <= WaypointDB.BEACON_RANGE) {
                                    checkInWaypoint()
                                } else {
                                    val range = waypointDB.getCurrentRange(false)
                                    val message = String.format(this.getString(R.string.quest_too_far), range)
                                    Util.showAlertOkayWithoutTitle(this, message)
                                }
                            }
                            CheckInType.withAR -> {
                                if (isQrCheckInDone) {
                                    checkInWaypoint()
                                } else {
                                    // The AR scanner is started for this waypoint's remote id
                                    // only. A match comes back through checkQrAndArResult.
                                    UtilsVidinoti.startARScanner(this, waypointDB.arRemoteId, false)
                                }
                            }
                            CheckInType.withPassword -> {
                                if (isQrCheckInDone) {
                                    checkInWaypoint()
                                } else {
                                    // selectAny is false, so only this waypoint's password checks
                                    // in. Any other password reopens the dialog.
                                    showPasswordDialog(false, false)
                                }
                            }
                        }
                    } else {
                        checkInWaypoint()
                    }
                }
            }
            WaypointDetailsViewState.ACTIVE_TASK -> {
                // In the task view an info spot is passed. A quest hands the click to the solve
                // listener built in updateTask.
                if (isInfoSpot) {
                    checkInWaypoint()
                } else {
                    checkedInClickListener?.onClick(findViewById(R.id.questTaskButton))
                }
            }
            WaypointDetailsViewState.SOLVED -> {
                if (isInfoSpot) {
                    // Solved views show the after-answer text only when there is some: the
                    // waypoint's text for info spots, the right-answer text for quests.
                    if (waypointDB.afterAnswer.isNotEmpty()) {
                        Util.showAfterAnswerText(waypointId, false)
                    }
                } else {
                    if (waypointDB.quest != null && !waypointDB.quest!!.afterAnswerRight.isBlank()) {
                        Util.showAfterAnswerText(waypointId, false)
                    }
                }
            }
            WaypointDetailsViewState.FOZZLED -> {
                // A fozzled quest shows its wrong-answer text, with the flag set to true, when
                // that text is not blank.
                if (waypointDB.quest != null && !waypointDB.quest!!.afterAnswerWrong.isBlank()) {
                    Util.showAfterAnswerText(waypointId, true)
                }
            }
            WaypointDetailsViewState.INACTIVE -> {}
        }
    }

    private fun getCheckedInClickListener(waypointDB: WaypointDB? = this.waypoint): BaseQuestClickListener? {
        var clickListener: BaseQuestClickListener? = null
        if (waypointDB == null) {
            return null
        } else if (waypointDB.quest != null) {
            // A quest without an lsgType gets no listener, so the task button does nothing in the
            // task view.
            when (waypointDB.quest!!.lsgType ?: return null) {
                QuestType.text, QuestType.open -> {
                    clickListener = QuestSolveTextClickListener(waypointDB.waypointId, this)
                }
                QuestType.mc, QuestType.open_mc -> {
                    clickListener = QuestSolveMultipleChoiceClickListener(waypointDB.waypointId, this)
                }
                QuestType.foto -> {
                    clickListener = QuestSolvePhotoClickListener(waypointDB.waypointId, this)
                }
                QuestType.video -> {
                    clickListener = QuestSolveVideoClickListener(waypointDB.waypointId, this)
                }
                QuestType.voting -> {
                    clickListener = QuestSolveVotingClickListener(waypointDB.waypointId, this)
                }
                QuestType.qr -> {
                    clickListener = QuestSolveQRClickListener(waypointDB.waypointId, this)
                }
                QuestType.ar -> {
                    clickListener = QuestSolveARClickListener(waypointDB.waypointId, this)
                }
            }
        } else {
            // A waypoint without a quest gets the pass listener.
            clickListener = WaypointPassClickListener(waypointDB.waypointId, this)
        }
        return clickListener
    }

    /**
     * Read from QuestListPreference on every access, so changes saved elsewhere show up at the
     * next redraw.
     */
    private val waypoint: WaypointDB?
        get() = QuestListPreference.getWaypoint(waypointId)

    private val quest: QuestDB?
        get() {
            val waypointDB = waypoint
            return waypointDB?.quest
        }

    private fun getSpeechText(waypointDB: WaypointDB? = this.waypoint): String {
        var result = ""
        waypointDB?.let {

            var textToSpeak = ""
            if (it.quest != null) {
                // The text choice matches updateWebViewText, except that solved and fozzled texts
                // are joined with " \n" instead of HTML breaks.
                textToSpeak = when (viewState) {
                    WaypointDetailsViewState.ACTIVE_DESCRIPTION, WaypointDetailsViewState.INACTIVE -> it.quest!!.description
                    WaypointDetailsViewState.ACTIVE_TASK -> it.quest!!.task
                    WaypointDetailsViewState.SOLVED, WaypointDetailsViewState.FOZZLED -> it.quest!!.description + " \n" + it.quest!!.task
                }

            }else{
                textToSpeak = it.text
            }

            // Markup is turned into HTML first so the HTML cleanup below also covers it.
            textToSpeak = Util.bbcode(textToSpeak)

            // Style, audio, video and iframe blocks are removed from their opening tag to the end
            // of their closing tag, so their inner content is never spoken.
            textToSpeak = Util.removeFromStartingToEndString(textToSpeak, "<style", "/style>")
            textToSpeak = Util.removeFromStartingToEndString(textToSpeak, "<audio", "/audio>")
            textToSpeak = Util.removeFromStartingToEndString(textToSpeak, "<video", "/video>")
            textToSpeak = Util.removeFromStartingToEndString(textToSpeak, "<iframe", "/iframe>")

            textToSpeak = Util.removeHtmlTags(textToSpeak)
            // Line breaks are removed. The " \n" joiner therefore leaves a single space between
            // description and task.
            textToSpeak = textToSpeak.replace("\n", "")
            result = textToSpeak.trim()
        }

        return result
    }

    private fun checkInWaypoint() {
        // An info spot in the description view is passed right away. Controller errors are only
        // logged, and the screen stays as it is.
        if (isInfoSpot && viewState == WaypointDetailsViewState.ACTIVE_DESCRIPTION) {
            val useCase = WaypointPassController(this, waypointId)
            try {
                useCase.execute()
            } catch (e: UseCaseControllerException) {
                Log.e(LOG_TAG, "", e)
            }
        } else {
            // Before the first check-in the check-in controller runs. Afterwards the screen just
            // moves to the task view through updateView, without a server call.
            if (shouldCheckIn) {
                val useCase = CheckInController(this, waypointId)
                try {
                    useCase.execute()
                } catch (e: UseCaseControllerException) {
                    Log.e(LOG_TAG, "", e)
                }
            } else {
                updateView(waypointId, true)
            }
        }
    }

    private fun checkQrAndArResult() {
        val waypointDB = waypoint
        // Results are only handled while the current waypoint exists, but they are cleared in
        // every case below.
        if (waypointDB != null) {
            if (resultQR.isNotEmpty()) {
                val espotoQR = EspotoQR(this, resultQR)
                if (espotoQR.espotoQRType == EspotoQRType.WayPointQR) {
                    // The waypoint is looked up by the code read from the QR. A result of 0 means
                    // the code belongs to no known waypoint.
                    val waypointId = QuestListPreference.findWaypointIdByQrCode(EventsUtil.readWaypointIdFromQRCode(espotoQR.basicQR))
                    if (waypointId == 0) {
                        Util.showAlertOkayWithoutTitle(this, getString(R.string.qr_another_qr))
                    } else {
                        // A code for this waypoint checks it in. A code for another waypoint goes
                        // through validateNewWaypointId.
                        if (waypointId == this.waypointId) {
                            checkInWaypoint()
                        } else {
                            validateNewWaypointId(waypointId)
                        }
                    }
                } else {
                    // A QR that is not for a waypoint opens in a browser when it looks like a web
                    // URL; guessUrl adds a missing scheme. Any other text is shown in an alert.
                    if (Patterns.WEB_URL.matcher(espotoQR.basicQR).matches()) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(URLUtil.guessUrl(espotoQR.basicQR))
                        startActivity(intent)
                    } else {
                        Util.showAlertOkayWithoutTitle(this, espotoQR.basicQR)
                    }
                }
            }

            if (resultAR.isNotEmpty()) {
                val quest = waypointDB.quest
                // A matching AR solution is sent only in the task view; a match in any other view
                // does nothing. An AR check-in with this waypoint's remote id checks in; any other
                // id is looked up among all waypoints.
                if ((quest?.lsgType == QuestType.ar) && (quest?.arSolutionId == resultAR)) {
                    if (viewState == WaypointDetailsViewState.ACTIVE_TASK) {
                        val useCase = SendArSolutionController(this, waypointId, resultAR)
                        useCase.execute()
                    }
                } else if (checkInType == CheckInType.withAR && waypointDB.arRemoteId == resultAR) {
                    checkInWaypoint()
                } else {
                    val waypointId = QuestListPreference.findWaypointIdByRemoteId(resultAR)
                    if (waypointId == 0) {
                        Util.showAlertOkayWithoutTitle(this, getString(R.string.ar_waypoint_not_found))
                    } else {
                        validateNewWaypointId(waypointId)
                    }
                }
            }
        }
        // Clearing keeps the same scan from being handled again on the next resume.
        resultQR = ""
        resultAR = ""
    }

    private fun validateNewWaypointId(newWaypointId: Int) {
        // The check is on the currently shown waypointId, not on the new id.
        if (waypointId == 0) {
            return
        }
        val waypointDB = QuestListPreference.getWaypoint(newWaypointId)
        waypointDB?.let {
            // The flag is saved on the target waypoint, so its next check-in skips the scanner or
            // dialog branch in taskButtonClicked.
            waypointDB.isQrCheckInDone = true
            QuestListPreference.updateWaypoint(waypointDB)
            // A hidden waypoint never replaces the screen. If aktiv it is auto-checked-in with
            // this screen as list callback, if geloest its info dialog opens, and otherwise
            // nothing happens.
            if (waypointDB.isHidden) {
                when (waypointDB.status) {
                    WaypointStatus.aktiv -> {
                        val useCase = AutoCheckInController(this, newWaypointId)
                        useCase.setWaypointListClb(this)
                        useCase.execute()
                    }
                    WaypointStatus.geloest -> {
                        Util.showWaypointInfoDialog(waypointDB.waypointId)
                    }
                    else -> {
                    }
                }
            } else {
                // A visible waypoint replaces the current one. viewState is not reset, so
                // updateTask decides it from the new status.
                waypointId = newWaypointId
                updateTask(waypointDB)
            }
        }
    }

    private fun goToARView() {
        if (isEventActiveAndShowDialog()) {
            val state = UtilsVidinoti.getLoadingProgress()
            // Until AR content is fully loaded, a retry dialog shows the percentage, and its
            // callback calls this method again.
            if (state < 100) {
                val callback = Callback { goToARView() }
                val formatString = getString(R.string.ar_did_not_finish_loading)
                val message = String.format(formatString, state)
                Util.showTryAgainDialog(this, callback, null, null, message)
            } else {
                val waypointDB = waypoint

                val ids = ArrayList<String>()
                // With the context button enabled every available AR check-in id is scanned for.
                // Otherwise only this waypoint's remote id is, and only for AR check-in.
                if (showContextARButton) {
                    ids.addAll( QuestListPreference.getAvailableARCheckInIds())
                } else if (checkInType == CheckInType.withAR && waypointDB != null) {
                    ids.add(waypointDB.arRemoteId)
                }

                val questDB = waypointDB?.quest
                if (questDB != null) {
                    // An AR quest in the task, solved or fozzled view also adds its solution id,
                    // so its answer can be recognised by checkQrAndArResult.
                    if (questDB.lsgType == QuestType.ar && viewStateIsFailedOrSolvedOrToBeSolved()) {
                        ids.add(questDB.arSolutionId)
                    }
                }
                // With no ids to look for, the scanner is not started at all.
                if (ids.isNotEmpty()) {
                    UtilsVidinoti.startARScanner(this, ids, false)
                }
            }
        }
    }

    private fun showPasswordDialog(selectAny: Boolean, repeat: Boolean) {
        if (isEventActiveAndShowDialog()) {
            val dialog = PasswordCheckInDialog(this, repeat)
            dialog.show(object : OnSubmitListener<PasswordInformation> {
                override fun submitSolutionDialog(passwordInfo: PasswordInformation?) {
                    // A submission without a password is ignored and the dialog is not reopened.
                    if (passwordInfo != null && passwordInfo.password != null) {
                        val passwordWaypointId = QuestListPreference.findWaypointIdByPassword(passwordInfo.password!!)
                        // An unknown password reopens the dialog with repeat set to true.
                        if (passwordWaypointId == 0) {
                            showPasswordDialog(selectAny, true)
                        } else {
                            if (passwordWaypointId == waypointId) {
                                checkInWaypoint()
                            } else {
                                // A password for another waypoint switches to it only when opened
                                // from the menu (selectAny true). From the task button, the dialog
                                // is shown again.
                                if (selectAny) {
                                    validateNewWaypointId(passwordWaypointId)
                                } else {
                                    showPasswordDialog(selectAny, true)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun goToMap() {
        val intent = Intent(this, TGMap::class.java)
        intent.putExtra("waypoint_id", waypointId)
        startActivity(intent)
    }

    private fun getCoordString(waypointDB: WaypointDB? = this.waypoint): String {
        var result = ""
        waypointDB?.let {
            // Each coordinate is cut to its first 10 characters and the two are put on separate
            // lines.
            val lat = it.lat.substring(0, 10)
            val lon = it.lon.substring(0, 10)
            result = "$lat\n$lon"
        }

        return result
    }

    private fun isEventActiveAndShowDialog(): Boolean {
        // Refreshes the event's active state by time and returns it. When it is inactive the alert
        // is shown here, so callers only have to return.
        if (EventPreference.getInstance().setEventActiveOrInactiveIfTimeHasCome(this)) {
            return true
        } else {
            Util.showAlertOkay(this, getString(R.string.error_code_event_is_inactive), "")
            return false
        }
    }

    private fun viewStateIsFailedOrSolvedOrToBeSolved(): Boolean {
        // Counts the task view as "to be solved", and solved and fozzled as done. Description and
        // inactive views are left out.
        return viewState == WaypointDetailsViewState.ACTIVE_TASK || viewState ==  WaypointDetailsViewState.SOLVED || viewState ==  WaypointDetailsViewState.FOZZLED
    }
    //endregion


    //region TTS

    private fun initTTS() {
        myTTS = TTS(this)
        // If the engine cannot start, the install check runs. Its result comes back through
        // onActivityResult, which tries startUpTTS again.
        if (!startUpTTS()) {
            myTTS!!.checkIfTtsEngineIsInstalled(this)
        }
    }

    private fun startUpTTS(): Boolean {
        return myTTS!!.startUp(object : Runnable {
            override fun run() {
                // The language comes from the saved TTS setting when one has been chosen,
                // otherwise from the app's default language resource.
                val language = if (SettingsPreference.isSetNotDefault()) {
                    SettingsPreference.getTtsLanguage()
                } else {
                    getString(R.string.app_tts_language)
                }

                myTTS!!.checkIfLanguageIsInstalled(this@Quest, language)
            }
        })
    }

    private fun checkTextToSpeak() {
        // In TTS mode the first press only creates and starts the engine; textToSpeech is reached
        // on the following presses.
        if(useTTS){
            if (myTTS == null) {
                initTTS()
            } else {
                textToSpeech()
            }
        } else {
            // In sound-file mode each press toggles play and pause. Nothing happens when no player
            // could be created.
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                } else {
                    it.start()
                }
            }
        }
    }

    internal fun textToSpeech() {
        myTTS?.let {
            // The text is built again for the current view on each press, so a view change gets
            // its new text read.
            val speechText: String = getSpeechText()

            it.checkIfSpeechHasChanged(speechText)
            // The same button pauses running speech and otherwise starts or resumes it.
            if (it.isSpeaking) {
                it.pause()
            } else {
                it.speak()
            }
        }
    }

    private fun stopTextToSpeech() {
        myTTS?.stop()

        mediaPlayer?.let {
            it.pause()
            // Rewinding means the next play starts the sound from the beginning rather than where
            // it was paused.
            it.seekTo(0)
        }
    }

    private fun setUpSeekBar(mSecondsToRun: Long) {
        // SeekBar maximum is an Int, so very long durations are capped at Integer.MAX_VALUE.
        if (mSecondsToRun > Integer.MAX_VALUE) {
            findViewById<SeekBarWithText>(R.id.questSeekBar).setMax(Integer.MAX_VALUE)
        } else {
            findViewById<SeekBarWithText>(R.id.questSeekBar).setMax(mSecondsToRun.toInt())
        }
    }

    private fun setUpCountdownTimer(mSecondsToRun: Long) {
        // An existing timer is kept. cancelTimer sets cdTimer to null, so updateTask's cancel
        // always leads to a fresh timer here.
        if (cdTimer != null) {
            return
        }

        cdTimer = object : FlexibleTimer(mSecondsToRun, COUNT_DOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                // Progress is the remaining milliseconds, so the bar runs from full down to 0.
                findViewById<SeekBarWithText>(R.id.questSeekBar).setProgress(millisUntilFinished.toInt())
                // If the view leaves the task while the countdown runs, the timer cancels itself
                // on the next tick.
                if (viewState != WaypointDetailsViewState.ACTIVE_TASK) {
                    cancelTimer()
                }
            }

            override fun onFinish() {
                findViewById<SeekBarWithText>(R.id.questSeekBar).setProgress(0)
                cancelTimer()
                // The countdown ends by telling the solve listener that the time is up.
                checkedInClickListener?.timeIsUp()
            }
        }
    }

    private fun cancelTimer() {
        cdTimer?.cancel()
        cdTimer = null

        // Hiding the bar here keeps it from showing a stopped countdown.
        findViewById<RelativeLayout>(R.id.questSeekBarView).visibility = View.GONE
        timerIsRunning.set(false)
    }
    //endregion

    //region LISTENER

    private fun setListeners(listener: Quest?) {
        //Start
        findViewById<ImageButton>(R.id.questMoreButton).setOnClickListener(listener)

        //Functions
        findViewById<ImageButton>(R.id.questTtsButton).setOnClickListener(listener)
        // Passing null detaches the long-click listener too, so no TTS action can run while
        // paused.
        findViewById<ImageButton>(R.id.questTtsButton).setOnLongClickListener(listener)
        findViewById<ImageView>(R.id.questIcon).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.questMapButton).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.questQrButton).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.questArButton).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.questPwButton).setOnClickListener(listener)

        //Check-In
        findViewById<Button>(R.id.questTaskButton).setOnClickListener(listener)

        // The next/previous arrows get the same listener as the other buttons, even when onCreate
        // has made them invisible.
        findViewById<ImageView>(R.id.questNextTask).setOnClickListener(listener)
        findViewById<ImageView>(R.id.questPreviousTask).setOnClickListener(listener)
    }

    //endregion

    override fun getDefaultBackgroundDrawableId(): Int {
        return R.drawable.back_default2
    }

    override fun getVisibilityOfFooterForDefaultBranding(): Int {
        return View.GONE
    }

    companion object {
        private val LOG_TAG = Quest::class.java.simpleName
        /**
         * This key is used both for the intent extra and for the saved instance state.
         */
        const val PARAM_IN_WAYPOINT_ID = "waypointId"
        const val PARAM_WAYPOINT_IS_HIDDEN = "PARAM_WAYPOINT_IS_HIDDEN"
        const val PARAM_VIEW_STATE = "PARAM_VIEW_STATE"
        /**
         * Passed to FlexibleTimer as its tick interval; every tick also redraws the seek bar.
         */
        const val COUNT_DOWN_INTERVAL = 10L
    }
}
