package com.caltelin.tabgame

import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.system.EventsUtil
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController
import com.espoto.client.callbacks.CallbackResponse
import com.google.gson.JsonObject

/**
 * Checks in to the selected event and starts MainActivity's loading steps. Each step sets its flag
 * and calls doAfterEventCheckIn, which goes on once all four are set. After an error the flags
 * stay unset (an alert told the user).
 */
class InitEventRequestController(mainActivity: MainActivity) :
    SimpleServerRequestController<EventResponse>(mainActivity, UseCase.GET_EVENT,
        CallbackResponse<EventResponse> { response -> response?.let { onEventLoaded(mainActivity, it) } }) {

    override fun createResponse(jsonObject: JsonObject): EventResponse = EventResponse(jsonObject)
}

private fun onEventLoaded(mainActivity: MainActivity, response: EventResponse) {
    EventsUtil.chooseEvent(response)
    mainActivity.resetWaypointListColumnSorting(response)
    mainActivity.checkForCorrectZipFiles(response)
    // Set before the steps start, because a step that ends at once already calls
    // doAfterEventCheckIn.
    mainActivity.eventLoaded = true

    if (response.isBranded) {
        mainActivity.downloadBrandingZip()
    } else {
        // Without branding, no download callback comes, so the flag is set here.
        mainActivity.brandingLoaded = true
    }
    mainActivity.downloadSpotCoins()
    mainActivity.downloadSpots()
    if (response.isOfflineModeAvailable && response.isDownloadingOfflineDataAutomatically) {
        mainActivity.downloadOfflineData()
    } else {
        // Without automatic offline data, this step counts as done.
        mainActivity.offlineDataLoadedIfNeeded = true
    }
    // This covers the steps that were flagged here directly, since those run no callback.
    mainActivity.doAfterEventCheckIn()
}
