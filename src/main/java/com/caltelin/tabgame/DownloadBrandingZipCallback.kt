package com.caltelin.tabgame

import com.espoto.core.callbacks.CallbackInt

/** Ends the branding step of the event check-in, whatever the download's result. */
class DownloadBrandingZipCallback(private val mainActivity: MainActivity) : CallbackInt {

    override fun call(value: Int) {
        // The flag comes first; doAfterEventCheckIn goes on only once every step is flagged.
        mainActivity.brandingLoaded = true
        mainActivity.doAfterEventCheckIn()
    }
}
