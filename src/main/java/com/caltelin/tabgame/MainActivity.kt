/*
 * The app's home screen: it wires up the main buttons and side menu, shows or hides menu entries
 * based on resource flags and the stored event, and on every resume decides whether to open login
 * or event selection, load an event, or run the start sequence. init() picks the route. An event
 * load sets isLoadingEventData, and each download step then sets one of four completion flags and
 * calls doAfterEventCheckIn. Only when all four are set does that method reset them and call
 * doAfterAppStart, which starts queues, timers and sockets. Holding two hidden touch areas at the
 * same time reveals hidden menu entries, and firstStartCheckDone in the companion keeps the start
 * sequence to once per process.
 */
package com.caltelin.tabgame

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.espoto.client.RequestClient
import com.espoto.client.callbacks.CallbackResponse
import com.espoto.client.download.IServerFile
import com.espoto.client.interfaces.Response
import com.espoto.client.responses.ErrorResponse
import com.espoto.core.callbacks.Callback
import com.espoto.core.callbacks.CallbackAny
import com.espoto.core.callbacks.CallbackInt
import com.espoto.vidinoti.models.EspotoQR
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.JsonObject
import com.caltelin.tabgame.activities.HomeBackgroundActivity
import com.caltelin.tabgame.exceptions.UseCaseControllerException
import com.caltelin.tabgame.model.lists.LoadingBehavior
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback
import com.caltelin.tabgame.preferences.EventPreference
import com.caltelin.tabgame.preferences.PersonPreference
import com.caltelin.tabgame.preferences.PersonSettingsPreference
import com.caltelin.tabgame.preferences.PlayerInfoPreference
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.response.EventCoinsResponse
import com.caltelin.tabgame.response.EventFileListResponse
import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.response.PersonResponse
import com.caltelin.tabgame.response.PlayerInfoResponse
import com.caltelin.tabgame.system.DrawableStorage
import com.caltelin.tabgame.system.EventsUtil
import com.caltelin.tabgame.system.LoginUtil
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.system.Util
import com.caltelin.tabgame.timer.EspotoTimerManager
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController
import com.caltelin.tabgame.usecasecontroller.eventcontroller.EventCoinsRequestController
import com.caltelin.tabgame.usecasecontroller.eventcontroller.UpdateEventController
import com.caltelin.tabgame.usecasecontroller.gallerycontroller.TakeGalleryPhotoController
import com.caltelin.tabgame.views.welcome.WelcomeFragmentDialog
import com.caltelin.tabgame.websockets.WebSocketMaster
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

/**
 * The suppression covers the snake_case locals such as use_en in onCreateContextMenu.
 */
@Suppress("LocalVariableName")
abstract class MainActivity :
    HomeBackgroundActivity(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP of the left hidden touch area;
     * checkHiddenButtonTime toggles only if this and rightHiddenPressed are both still true when
     * the delay ends.
     */
    private var leftHiddenPressed = false
    private var rightHiddenPressed = false
    /**
     * Runs the delayed hidden-button check; its pending callbacks are dropped on every new press
     * and in onPause.
     */
    private val hiddenHandler = Handler()

    /**
     * When true, it overrides each show*Menu resource flag in updateViewDueToEventSettings, while
     * the other conditions such as login and event permissions still apply; onResume sets it back
     * to false.
     */
    private var showHiddenElements = false

    /**
     * QR payload passed in at launch; init() hands it to EventsUtil.readNewEvent once and then
     * clears it, and only its raw string survives recreation through the saved-instance bundle.
     */
    private var espotoQR: EspotoQR? = null
    /**
     * True from initEvent until doAfterEventCheckIn finishes; while true, checkFinishText skips
     * the superclass check so no finish text appears mid-load.
     */
    private var isLoadingEventData = false

    /**
     * One of four check-in completion flags; doAfterEventCheckIn continues only when all four are
     * true, then resets all of them to false so the next check-in starts from scratch.
     */
    internal var eventLoaded = false
    internal var brandingLoaded = false
    internal var spotsLoaded = false
    internal var offlineDataLoadedIfNeeded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra leaves exitApp false, so only an explicit true triggers the exit path.
        var exitApp = false
        intent?.extras?.getBoolean(KEY_EXIT_APP)?.let {
            exitApp = it
        }
        if (exitApp) {
            // Cleared before terminating so a later launch in the same process runs
            // doAfterAppStart again; the return skips setContentView and everything after it.
            firstStartCheckDone = false
            terminate()
            return
        }

        setContentView(R.layout.main)

        // An empty string stands for "no QR", so a missing extra creates no EspotoQR.
        var qrCode: String = getIntent()?.getStringExtra(KEY_QR_CODE_AT_START) ?: ""

        if (qrCode.isNotEmpty()) {
            espotoQR = EspotoQR(this, qrCode)
        }

        updateDemoBrandRotation()

        // In compressed-menu mode the map and scores buttons get their icon in the bottom
        // compound-drawable slot, and the other three slots are cleared.
        if (resources.getBoolean(R.bool.useCompressedMainMenu)) {
            val buttonMap = findViewById<TextView>(R.id.buttonMap)
            buttonMap.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    0,
                    R.drawable.tg_btn_menu_map)

            val buttonScores = findViewById<TextView>(R.id.buttonScores)
            buttonScores.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    0,
                    R.drawable.tg_btn_menu_high_score)
        }
    }

    override fun onResume() {
        super.onResume()
        // isAppClosing comes from the superclass; returning early avoids wiring listeners and
        // re-running init() while the app shuts down.
        if (isAppClosing) {
            return
        }

        // Listeners are attached here and detached in onPause, so clicks are handled only while
        // the screen is resumed.
        setOnClickListeners(this)
        registerForContextMenu(findViewById(R.id.homeMenuLanguage))

        //hide hidden elements when app restarts
        showHiddenElements = false
        // Re-evaluated on every resume because login state and the stored event may have changed
        // on other screens.
        updateViewDueToEventSettings()

        showChatNotification()
        hideLoginForGoogle()

        // Runs on every resume, so the routing decision in init() is made again each time the
        // screen comes back to the front.
        init()
    }

    override fun onPause() {
        super.onPause()
        setOnClickListeners(null)
        unregisterForContextMenu(findViewById(R.id.homeMenuLanguage))
        // Cancels a pending hidden-button check so the toggle cannot fire after the screen has
        // paused.
        hiddenHandler.removeCallbacksAndMessages(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        espotoQR?.let {
            // Only the raw string is stored; onRestoreInstanceState rebuilds the EspotoQR from it.
            outState.putString(KEY_QR_CODE_AT_START, it.rawQR)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The "" default makes a missing key behave like "no QR".
        val qrCode: String? = savedInstanceState.getString(KEY_QR_CODE_AT_START, "")

        if (!qrCode.isNullOrEmpty()) {
            espotoQR = EspotoQR(this, qrCode!!)
        }
    }

    override fun onTextMessage(message: JSONObject?) {
        super.onTextMessage(message)

        var type = ""
        try {
            // A message without "type" throws JSONException; that is logged and type stays "", so
            // no notification refresh happens.
            type = message?.getString("type") ?: ""
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "", e)
        }

        // Only operator-call or chat messages refresh the chat badge, and the match ignores case,
        // e.g. "Chat" or "OPCALL".
        if ("opcall".equals(type, ignoreCase = true) ||
                "chat".equals(type, ignoreCase = true)) {
            showChatNotification()
        }
    }

    override fun onClick(view: View) {
        // Vibrates on every click, including ids that match no branch below.
        Util.singleButtonVibration(this)

        when (view.id) {
            R.id.buttonInfo -> startActivity(Intent(applicationContext, BriefingScreen::class.java))
            R.id.buttonQuestList -> startActivity(Intent(this, QuestList::class.java))
            // The tutorial-replacement resource takes priority over connectivity; otherwise
            // Highscore opens only when online, and offline shows the no-statistics dialog.
            R.id.buttonScores -> if (resources.getBoolean(R.bool.replace_highscore_by_tutorial)) {
                startActivity(Intent(this, Tutorial::class.java))
            } else if (Util.isOnline(this)) {
                startActivity(Intent(this, Highscore::class.java))
            } else {
                Util.showNoStatisticsDialog(this, null)
            }
            R.id.buttonMap -> {
                // The map needs Play Services: SUCCESS opens TGMap, a user-resolvable error shows
                // the library's own error dialog through showDialogSafe, and any other result or a
                // null instance shows a fixed alert.
                val apiAvailability = GoogleApiAvailability.getInstance()
                apiAvailability?.let {
                    val resultCode = it.isGooglePlayServicesAvailable(this)
                    if (resultCode == ConnectionResult.SUCCESS) {
                        startActivity(Intent(this, TGMap::class.java))
                    } else if (it.isUserResolvableError(resultCode)) {
                        Util.showDialogSafe(it.getErrorDialog(this, resultCode, 9000))
                    } else {
                        Util.showAlertOkay(this, "Google Play Services", "Please install Google Play Services")
                    }
                } ?: Util.showAlertOkay(this, "Google Play Services", "Please install Google Play Services")
            }
            R.id.headerLoginButton -> LoginUtil.startLoginActivity(this)
            R.id.homeMenuLanguage -> openContextMenu(view)
            R.id.homeMenuProfile -> startActivity(Intent(this, Profile::class.java))
            R.id.homeMenuEvents -> startActivity(Intent(this, Events::class.java))
            R.id.homeMenuOpcall -> startActivity(Intent(applicationContext, OperatorCall::class.java))
            R.id.homeMenuPhoto -> with(TakeGalleryPhotoController(this)) {
                try {
                    execute()
                } catch (e: UseCaseControllerException) {
                    Log.e(LOG_TAG, "", e)
                }
            }
            R.id.homeMenuEmergency -> {
                // The emergency image name from the stored event is sent as a one-element path
                // list, with a base URL made of the configured base URL plus the pictures path.
                val files = arrayListOf(EventPreference.getInstance().getEventResponse(this).evnotfallbild)
                Intent(this, ImageScreen::class.java).apply {
                    putStringArrayListExtra("PARAM_FILEPATHS", files)
                    putExtras(Bundle().apply {
                        putString("PARAM_BASE_URL", SettingsPreference.getBaseUrl() + Constants.PATH_PICTURES)
                    })
                    startActivity(this)
                }
            }
            // When offline, the dialog's retry callback clicks this same button again, so the
            // connectivity check repeats before any download.
            R.id.homeMenuPackAndGo -> if (Util.isOnline(this)) {
                downloadOfflineData()
            } else {
                Util.showNotOnlineDialog(this,
                        object : Callback {
                            override fun call() {
                                (findViewById<TextView>(R.id.homeMenuPackAndGo)).performClick()
                            }
                        },
                        null)
            }
            R.id.homeMenuImprint -> startActivity(Intent(this, Imprint::class.java))
            // Nothing happens when no event response is stored; the chat screen is told whether
            // team creation is allowed from chatsCanBeEdited.
            R.id.homeMenuChat -> EventPreference.getInstance().getEventResponse()?.let {
                Intent(this, Chat::class.java)
                        .apply {
                            putExtra("chat_team_creation_allowed", it.chatsCanBeEdited)
                            startActivity(this)
                        }
            }
        }
    }

    /**
     * A long press is consumed only on the debug test view, and no further action is taken; every
     * other view returns false.
     */
    override fun onLongClick(view: View) =
        when (view.id) {
            R.id.homeMenuDebugTest -> true
            else -> false
        }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menuInflater.inflate(R.menu.menu_language, menu)
        menu.setHeaderTitle(getString(R.string.dialog_select_language))

        // hide the currently selected language and all languages disabled for this app
        val locale = Locale(SettingsPreference.getSelectedLanguage())
        val use_en = resources.getBoolean(R.bool.use_english)
        val use_ger = resources.getBoolean(R.bool.use_german)
        val use_cs = resources.getBoolean(R.bool.use_czech)
        val use_dan = resources.getBoolean(R.bool.use_danish)
        val use_nl = resources.getBoolean(R.bool.use_dutch)
        val use_es = resources.getBoolean(R.bool.use_spanish)
        val use_fr = resources.getBoolean(R.bool.use_french)
        val use_it = resources.getBoolean(R.bool.use_italian)
        val use_hu = resources.getBoolean(R.bool.use_hungarian)
        val use_sv = resources.getBoolean(R.bool.use_swedish)
        val use_fi = resources.getBoolean(R.bool.use_finnish)
        val use_iw = resources.getBoolean(R.bool.use_hebrew)

        val languageCode = locale.language

        // Each item is hidden if it is the current language or disabled by its resource flag, e.g.
        // saved "de" hides German even when use_german is true; startsWith also matches longer
        // codes with that prefix.
        if (languageCode.startsWith("en") || !use_en) menu.findItem(R.id.language_en)?.isVisible = false
        if (languageCode.startsWith("de") || !use_ger) menu.findItem(R.id.language_ger)?.isVisible = false
        if (languageCode.startsWith("cs") || !use_cs) menu.findItem(R.id.language_cs)?.isVisible = false
        if (languageCode.startsWith("da") || !use_dan) menu.findItem(R.id.language_dan)?.isVisible = false
        if (languageCode.startsWith("nl") || !use_nl) menu.findItem(R.id.language_nl)?.isVisible = false
        if (languageCode.startsWith("es") || !use_es) menu.findItem(R.id.language_es)?.isVisible = false
        if (languageCode.startsWith("fr") || !use_fr) menu.findItem(R.id.language_fr)?.isVisible = false
        if (languageCode.startsWith("it") || !use_it) menu.findItem(R.id.language_it)?.isVisible = false
        if (languageCode.startsWith("hu") || !use_hu) menu.findItem(R.id.language_hu)?.isVisible = false
        if (languageCode.startsWith("sv") || !use_sv) menu.findItem(R.id.language_sv)?.isVisible = false
        if (languageCode.startsWith("fi") || !use_fi) menu.findItem(R.id.language_fi)?.isVisible = false
        if (languageCode.startsWith("iw") || !use_iw) menu.findItem(R.id.language_iw)?.isVisible = false
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Stays null for ids not in the language menu, and those are passed on to the superclass.
        var locale: Locale?
        when (item.itemId) {
            R.id.language_ger -> {
                locale = Locale.GERMAN
            }
            R.id.language_en -> {
                locale = Locale.ENGLISH
            }
            R.id.language_cs -> {
                locale = Locale("cs")
            }
            R.id.language_dan -> {
                locale = Locale("da")
            }
            R.id.language_nl -> {
                locale = Locale("nl")
            }
            R.id.language_es -> {
                locale = Locale("es")
            }
            R.id.language_fr -> {
                locale = Locale.FRENCH
            }
            R.id.language_it -> {
                locale = Locale.ITALIAN
            }
            R.id.language_hu -> {
                locale = Locale("hu")
            }
            R.id.language_sv -> {
                locale = Locale("sv")
            }
            R.id.language_fi -> {
                locale = Locale("fi")
            }
            R.id.language_iw -> {
                locale = Locale("iw")
            }
            else -> {
                locale = null
            }
        }

        if (locale != null) {
            // selectNewLanguage comes from the superclass; returning true marks the item as
            // handled.
            selectNewLanguage(locale)
            return true
        } else {
            return super.onContextItemSelected(item)
        }
    }

    override fun getActivityTitle(): String = ""

    /**
     * The home screen keeps the default-branding footer invisible but still laid out.
     */
    override fun getVisibilityOfFooterForDefaultBranding(): Int {
        return View.INVISIBLE
    }

    override fun checkFinishText() {
        // doAfterAppStart calls this again after doAfterEventCheckIn clears isLoadingEventData, so
        // the finish text is deferred until loading ends.
        if (!isLoadingEventData) {
            super.checkFinishText()
        }
    }

    /**
     * Routes in this order: a pending QR reads that event; not logged in opens login; no stored
     * event opens easy selection or loads an event; a refresh need or an incorrect offline
     * download reloads the event; a non-main event with forceEasyEvent off, or an already finished
     * start check, only runs doAfterAppStart if it has not run yet; anything else, e.g. a main
     * event on first start, opens easy selection or reloads.
     */
    internal fun init() {
        val easyEventSelection = PersonSettingsPreference.getInstance().isEasyEventSelection(this)
        val forceEasyEvent = resources.getBoolean(R.bool.forceEasyEvent)

        val basicQR = espotoQR?.basicQR

        if (!basicQR.isNullOrEmpty()) {
            // The callback loads the event whatever the response is, including null.
            EventsUtil.readNewEvent(this, espotoQR, true, object : CallbackResponse<EventResponse> {
                override fun call(response: EventResponse?) {
                    initEvent()
                }
            })
            // Cleared right after the request starts so the next resume does not read the same QR
            // again.
            espotoQR = null
        } else if (!SettingsPreference.isLoggedIn()) {
            LoginUtil.startLoginActivity(this)
        } else if (EventPreference.getInstance().eventResponse == null) {
            if (easyEventSelection) {
                this.startActivity(Intent(this, EasyEventSelection::class.java))
            } else {
                initEvent()
            }
        } else if (EventPreference.getInstance().isEventToRefresh(this) || !SettingsPreference.offlineDataDownloadCorrect(this)) {
            initEvent()
        } else if (!EventPreference.getInstance().eventResponse.isMainEvent && !forceEasyEvent || firstStartCheckDone) {
            if (!firstStartCheckDone) {
                doAfterAppStart(false)
            }
        } else {
            if (easyEventSelection) {
                this.startActivity(Intent(this, EasyEventSelection::class.java))
            } else {
                initEvent()
            }
        }
    }

    private fun initEvent() {
        // Set before the request starts so checkFinishText is already suppressed while the
        // response is still pending.
        isLoadingEventData = true
        val controller = InitEventRequestController(this)
        controller.executeSimpleRequest()
    }

    internal fun doAfterEventCheckIn() {
        // Each download step calls this when it finishes; every call returns early until the last
        // of the four flags is set, so the code below runs once per check-in.
        if (!eventLoaded || !brandingLoaded || !spotsLoaded || !offlineDataLoadedIfNeeded) {
            return
        }

        isLoadingEventData = false
        eventLoaded = false
        brandingLoaded = false
        spotsLoaded = false
        offlineDataLoadedIfNeeded = false

        updateViewDueToEventSettings()
        // True tells doAfterAppStart that an event was just checked in, so it restarts the update
        // loop instead of running a one-off update.
        doAfterAppStart(true)
    }

    private fun doAfterAppStart(didCheckIn: Boolean) {
        //set this always in the first step
        updateLastAppStart()
        // clear finish text flag
        EventPreference.getInstance().setFinishTextDisplayed(this, false)
        // Resets the static zoom level that TGMap keeps, so the map's zoom state is not carried
        // over into this start.
        TGMap.currentZoomLevel = 0f

        //put queue active
        RequestClient.startQueue()

        if (didCheckIn) {
            // After a check-in the timer's update loop is restarted; otherwise a single
            // UpdateEventController run refreshes the stored event.
            EspotoTimerManager.restartEventUpdateLoop()
        } else {
            UpdateEventController(this).execute()
        }

        registerSocketMessageListener(this)
        // The last argument tells the socket login whether an event response is stored.
        WebSocketMaster.getInstance().login(SettingsPreference.getToken(), SettingsPreference.getSelectedEvent(), EventPreference.getInstance().eventResponse != null)
        showChatNotification()
        showMissedOpcalls()
        startIBeaconLoop()
        updateDemoBrandVisibility()
        // Set before askForGps, which runs right after it.
        shouldAskForGps = true
        askForGps()
        WelcomeFragmentDialog().show(supportFragmentManager)
        checkEventTimer()
        checkFinishText()

        // if we didn't just check in, refresh the waypoint list
        if (!didCheckIn) {
            QuestListPreference.setShouldUpdateNextTime(false)
            QuestListPreference.updateAndFilterAllWaypoints()
        }

        // Set last, so init() on later resumes in this process skips doAfterAppStart; only the
        // exit path in onCreate clears it.
        firstStartCheckDone = true
    }

    internal fun checkForCorrectZipFiles(response: EventResponse) {
        // Reads as "download incorrect" or "neither branded nor offline-capable", e.g. a branded
        // event with a correct download keeps its files, while an unbranded event without offline
        // mode always has the private directory cleared.
        if (!SettingsPreference.offlineDataDownloadCorrect(this) || !response.isBranded && !response.isOfflineModeAvailable) {
            SettingsPreference.clearPrivateDirectory()
        }
    }

    internal fun downloadBrandingZip() {
        // Downloads branding files under the "branding_zip" key; DownloadBrandingZipCallback gets
        // this activity for its completion handling.
        downloadZip(UseCase.GETBRANDINGFILES, "branding_zip", DownloadBrandingZipCallback(this))
    }

    internal fun downloadSpotCoins() {
        val controller = EventCoinsRequestController(this,
                object : CallbackAny<Response> {
                    override fun call(response: Response?) {
                        if (response is EventCoinsResponse) {
                            // Files are downloaded only when some custom coins are missing, with
                            // an empty key and no completion callback, so the coin download never
                            // touches the check-in flags.
                            if (!DrawableStorage.areAllCustomCoinsLoaded(response)) {
                                downloadFiles(UseCase.GET_CUSTOM_COINS,
                                        response.coinsList,
                                        "",
                                        null)
                            }
                        }
                    }
                },
                true)
        try {
            controller.execute()
        } catch (e: UseCaseControllerException) {
            Log.e(LOG_TAG, "", e)
        }
    }

    internal fun downloadSpots() {
        // Loads the waypoint list only if it is empty, per LoadingBehavior.LoadListIfEmpty.
        QuestListPreference.retrieveWaypointList(this,
        LoadingBehavior.LoadListIfEmpty,
                object : IWaypointResponseCallback {
                    override fun onWaypointListRetrieved() {
                        spotsLoaded = true
                        doAfterEventCheckIn()                }

                    override fun errorRetrievingWaypointList(errorResponse: ErrorResponse) {
                        // An error also sets spotsLoaded, so a failed waypoint list does not block
                        // the rest of the check-in.
                        spotsLoaded = true
                        doAfterEventCheckIn()
                    }
                })
    }

    internal fun downloadOfflineData() {
        if (Util.isOnline(this)) {
            // Player and person data are fetched only when logged in, but the offline zip is
            // requested whenever the device is online.
            if (SettingsPreference.isLoggedIn()) {
                downloadPlayerInfo()
                downloadPerson()
            }
            downloadOfflineDataZip()
        } else {
            Util.showNotOnlineDialog(this,
                    object : Callback {
                        override fun call() {
                            // The retry repeats the whole method, including its online check.
                            downloadOfflineData()
                        }
                    },
                    null)
        }
    }

    private fun downloadOfflineDataZip() {
        downloadZip(UseCase.GETOFFLINEFILES, "offline_data_zip", object : CallbackInt {
            override fun call(value: Int) {
                // The int value is ignored; any completion marks offline data as handled and tries
                // to finish the check-in.
                offlineDataLoadedIfNeeded = true
                doAfterEventCheckIn()
            }
        })
    }

    /**
     * Works in two stages: a request fetches the file list for the use case, and then
     * downloadFiles fetches those files with the same key and callback. A null list response is
     * only logged, and the callback is not called on that path.
     */
    private fun downloadZip(usecase: UseCase, settingsStoreKey: String, callback: CallbackInt) {
        val requestController = DownloadZipRequestController(
                this, usecase, settingsStoreKey, callback, this,
                usecase, object : CallbackResponse<EventFileListResponse> {
            override fun call(response: EventFileListResponse?) {
                response?.let {
                    downloadFiles(usecase, response.eventFiles, settingsStoreKey, callback)
                } ?: Log.e(LOG_TAG, "error downloading files")
            }
        })
        // Every zip file-list request is sent with platform=android.
        requestController.addParameter("platform", "android")
        requestController.executeSimpleRequest()
    }

    private fun downloadFiles(usecase: UseCase, eventFiles: ArrayList<IServerFile>, settingsStoreKey: String, finishedCallback: CallbackInt?) {
        // DownloadFilesListener receives the completion callback, which may be null, and the store
        // key for the download run.
        RequestClient.downloadFiles(usecase, eventFiles, DownloadFilesListener(finishedCallback, settingsStoreKey))
    }

    private fun downloadPlayerInfo() {
        // An anonymous subclass supplies createResponse to parse the JSON into PlayerInfoResponse;
        // a null response is not saved.
        object : SimpleServerRequestController<PlayerInfoResponse>(this, UseCase.TEAM_INFO,
                object : CallbackResponse<PlayerInfoResponse> {
                    override fun call(response: PlayerInfoResponse?) {
                        response?.let {
                            PlayerInfoPreference.getInstance().savePlayerinfoResponse(response, this@MainActivity)
                        }
                    }
                }) {
            override fun createResponse(jsonObject: JsonObject): PlayerInfoResponse =
                    PlayerInfoResponse(jsonObject)
        }.executeSimpleRequest()
    }

    private fun downloadPerson() {
        // Same pattern as downloadPlayerInfo, parsing the GETUSER response into PersonResponse and
        // saving it only when it is non-null.
        object : SimpleServerRequestController<PersonResponse>(this, UseCase.GETUSER,
                object : CallbackResponse<PersonResponse> {
                    override fun call(response: PersonResponse?) {
                        response?.let {
                            PersonPreference.getInstance().savePersonResponse(response, this@MainActivity)
                        }
                    }
                }) {
            override fun createResponse(jsonObject: JsonObject): PersonResponse =
                    PersonResponse(jsonObject)
        }.executeSimpleRequest()
    }

    internal fun resetWaypointListColumnSorting(response: EventResponse?) {
        // a main event that doesn't load all waypoints has its own column sorting
        if (response != null && response.isMainEvent && !response.shouldLoadAllWP) {
            QuestListPreference.resetSortingColumnForMainEvent()
        } else {
            // Null responses, non-main events and main events that load all waypoints all use the
            // general sorting reset.
            QuestListPreference.resetSortingColumn()
        }
    }

    /**
     * Button labels come from the event's custom texts, and each menu entry is shown only when its
     * resource flag or showHiddenElements allows it, along with its other conditions. When no
     * event is stored, the event-dependent entries keep whatever visibility they already had.
     */
    private fun updateViewDueToEventSettings() {
        val loggedIn = SettingsPreference.isLoggedIn()
        val eventResponse = EventPreference.getInstance().getEventResponse(this)
        val showProfileMenu = resources.getBoolean(R.bool.showProfileMenu)
        val showEventsMenu = resources.getBoolean(R.bool.showEventsMenu)
        val showLanguageMenu = resources.getBoolean(R.bool.showLanguageMenu)
        val showEmergencyMenu = resources.getBoolean(R.bool.showEmergencyMenu)
        val showOpCallMenu = resources.getBoolean(R.bool.showOpCallMenu)
        val showChatMenu = resources.getBoolean(R.bool.showChatMenu)
        val showPhotoMenu = resources.getBoolean(R.bool.showPhotoMenu)
        val showPackAndGoMenu = resources.getBoolean(R.bool.showPackAndGoMenu)
        val showImprintMenu = resources.getBoolean(R.bool.showImprintMenu)

        (findViewById<TextView>(R.id.buttonInfo)).text = EventPreference.getInstance().getCustomInfo(this, eventResponse)
        (findViewById<TextView>(R.id.buttonQuestList)).text = EventPreference.getInstance().getCustomTasks(this, eventResponse)
        (findViewById<TextView>(R.id.buttonMap)).text = EventPreference.getInstance().getCustomMap(this, eventResponse)
        (findViewById<TextView>(R.id.buttonScores)).text = EventPreference.getInstance().getCustomHighScore(this, eventResponse)

        if ((showProfileMenu || showHiddenElements)) {
            (findViewById<TextView>(R.id.homeMenuProfile)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.homeMenuProfile)).visibility = View.GONE
        }

        if ((showEventsMenu || showHiddenElements)) {
            (findViewById<TextView>(R.id.homeMenuEvents)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.homeMenuEvents)).visibility = View.GONE
        }

        // The language menu also needs the use_language resource and stays hidden for a Google
        // test account, even in hidden-elements mode.
        if (resources.getBoolean(R.bool.use_language) && !PersonPreference.getInstance().isGoogleTestAccount(this) && (showLanguageMenu || showHiddenElements)) {
            (findViewById<TextView>(R.id.homeMenuLanguage)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.homeMenuLanguage)).visibility = View.GONE
        }

        eventResponse?.let {
            // The emergency entry needs a non-blank emergency image name, since onClick opens that
            // image.
            if (!it.evnotfallbild.isBlank() && (showEmergencyMenu || showHiddenElements)) {
                (findViewById<TextView>(R.id.homeMenuEmergency)).visibility = View.VISIBLE
            } else {
                (findViewById<TextView>(R.id.homeMenuEmergency)).visibility = View.GONE
            }
            if (loggedIn && it.opCallsAllowed && (showOpCallMenu || showHiddenElements)) {
                (findViewById<RelativeLayout>(R.id.homeMenuOpcall)).visibility = View.VISIBLE
            } else {
                (findViewById<RelativeLayout>(R.id.homeMenuOpcall)).visibility = View.GONE
            }
            if (loggedIn && it.chatsAllowed && (showChatMenu || showHiddenElements)) {
                (findViewById<RelativeLayout>(R.id.homeMenuChat)).visibility = View.VISIBLE
            } else {
                (findViewById<RelativeLayout>(R.id.homeMenuChat)).visibility = View.GONE
            }
            if (loggedIn && it.isGalleryAllowed && (showPhotoMenu || showHiddenElements)) {
                (findViewById<TextView>(R.id.homeMenuPhoto)).visibility = View.VISIBLE
            } else {
                (findViewById<TextView>(R.id.homeMenuPhoto)).visibility = View.GONE
            }
            // Pack and go stays hidden when the event downloads offline data automatically,
            // because a manual download would then be redundant.
            if (it.isOfflineModeAvailable && !it.isDownloadingOfflineDataAutomatically && (showPackAndGoMenu || showHiddenElements)) {
                (findViewById<TextView>(R.id.homeMenuPackAndGo)).visibility = View.VISIBLE
            } else {
                (findViewById<TextView>(R.id.homeMenuPackAndGo)).visibility = View.GONE
            }
        }

        if (resources.getBoolean(R.bool.use_imprint) && (showImprintMenu || showHiddenElements)) {
            (findViewById<TextView>(R.id.homeMenuImprint)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.homeMenuImprint)).visibility = View.GONE
        }
    }

    private fun updateDemoBrandRotation() {
        // demoBrand is inherited and may be null, for example when the layout has no demo brand
        // view.
        if (demoBrand != null) {
            demoBrand.rotation = -15f
        }
    }

    private fun hideLoginForGoogle() {
        if (PersonPreference.getInstance().isGoogleTestAccount(this)) {
            // The login button may be missing from the layout, so the lookup result is used with a
            // null-safe call.
            findViewById<ImageView>(R.id.headerLoginButton)?.visibility = View.GONE
        }
    }

    /**
     * Passing null detaches every click and long-click listener. The hidden-area touch listeners
     * are attached only for a non-null listener and are not removed by a null call, so onPause
     * instead cancels the pending check.
     */
    private fun setOnClickListeners(onClickListener: MainActivity?) {
        (findViewById<TextView>(R.id.buttonInfo)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.buttonMap)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.buttonScores)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.buttonQuestList)).setOnClickListener(onClickListener)
        (findViewById<ImageView>(R.id.headerLoginButton)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuEvents)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuProfile)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuPhoto)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuEmergency)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuPackAndGo)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuLanguage)).setOnClickListener(onClickListener)
        (findViewById<TextView>(R.id.homeMenuImprint)).setOnClickListener(onClickListener)
        (findViewById<RelativeLayout>(R.id.homeMenuOpcall)).setOnClickListener(onClickListener)
        (findViewById<RelativeLayout>(R.id.homeMenuChat)).setOnClickListener(onClickListener)

        (findViewById<TextView>(R.id.homeMenuDebugTest)).setOnLongClickListener(onClickListener)

        if (onClickListener != null) {
            // holding both hidden buttons for the press time toggles the hidden menu elements
            (findViewById<View>(R.id.homeHiddenButtonLeft)).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean =
                        when (event?.action ?: return false) {
                            MotionEvent.ACTION_DOWN -> {
                                leftHiddenPressed = true
                                this@MainActivity.callHiddenButtonDelay()
                                true
                            }
                            MotionEvent.ACTION_UP -> {
                                leftHiddenPressed = false
                                true
                            }
                            else -> false
                        }
            })

            (findViewById<View>(R.id.homeHiddenButtonRight)).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean =
                        when (event?.action ?: return false) {
                            MotionEvent.ACTION_DOWN -> {
                                rightHiddenPressed = true
                                this@MainActivity.callHiddenButtonDelay()
                                true
                            }
                            MotionEvent.ACTION_UP -> {
                                rightHiddenPressed = false
                                true
                            }
                            else -> false
                        }
            })
        }
    }

    /**
     * Each press cancels the earlier check and schedules a new one, so the check runs
     * HIDDEN_BUTTON_PRESS_TIME after the latest press, e.g. left at 0 s and right at 1 s leads to
     * a check at 6 s, which needs both still held.
     */
    private fun callHiddenButtonDelay() {
        hiddenHandler.removeCallbacksAndMessages(null)
        hiddenHandler.postDelayed(object : Runnable {
            override fun run() {
                checkHiddenButtonTime()
            }
        }, HIDDEN_BUTTON_PRESS_TIME.toLong())
    }

    private fun checkHiddenButtonTime() {
        if (leftHiddenPressed && rightHiddenPressed) {
            // Both flags are cleared after a toggle, so the next toggle needs a fresh press of
            // both areas.
            leftHiddenPressed = false
            rightHiddenPressed = false
            Util.singleButtonVibration(this)
            showHiddenElements = !showHiddenElements
            updateViewDueToEventSettings()
        }
    }

    companion object {

        internal val LOG_TAG = MainActivity::class.java.simpleName
        /**
         * Delay in milliseconds, five seconds, before the both-held check runs.
         */
        private const val HIDDEN_BUTTON_PRESS_TIME = 5000

        /**
         * Held in the companion, so it is shared by all instances for the life of the process and
         * survives activity recreation.
         */
        private var firstStartCheckDone = false
        internal var appWasStartingInOfflineMode = false

        /**
         * Intent and bundle key for the raw QR string, used both for launch extras and for saved
         * instance state.
         */
        const val KEY_QR_CODE_AT_START = "KEY_QR_CODE_AT_START"
        /**
         * Intent extra that, when true, makes onCreate terminate the app instead of showing the
         * home screen.
         */
        const val KEY_EXIT_APP = "KEY_EXIT_APP"
    }
}
