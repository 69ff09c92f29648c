/*
 * Reads the welcome text fresh from EventPreference on each access, so show, onCreateDialog and
 * onStart always see the currently stored event. show adds the dialog only when the text is not
 * blank, the manager has not saved its state and no fragment with TAG exists yet. This avoids both
 * duplicate dialogs and a state-loss crash.
 */
package com.caltelin.tabgame.views.welcome

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.caltelin.tabgame.R
import com.caltelin.tabgame.preferences.EventPreference
import com.espoto.webview.EspotoWebView

/** Shows the stored event's welcome text (BBCode/HTML) with an OK button; nothing to show -> no dialog. */
class WelcomeFragmentDialog : DialogFragment() {

    private val welcomeText: String
        get() = EventPreference.getInstance().getEventResponse()?.welcomeText.orEmpty()

    fun show(fm: FragmentManager) {
        if (welcomeText.isNotBlank() && !fm.isStateSaved && fm.findFragmentByTag(TAG) == null) {
            show(fm, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val webView = EspotoWebView(requireContext(), null)
        webView.setRawContent(welcomeText)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.welcome_title)
            .setView(webView)
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // A recreated dialog whose stored event has lost its text closes itself.
        if (welcomeText.isBlank()) {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        const val TAG = "WELCOME_DIALOG"
    }
}
