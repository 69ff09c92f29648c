package com.caltelin.tabgame.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.caltelin.tabgame.R
import com.caltelin.tabgame.model.PasswordInformation

/**
 * Asks for a waypoint's check-in password. [repeat] says that the last password was wrong.
 * OK hands the typed password to the listener; cancel does nothing.
 */
class PasswordCheckInDialog(private val activity: Activity, private val repeat: Boolean) {

    fun show(listener: OnSubmitListener<PasswordInformation>) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_password, null)
        val input = view.findViewById<EditText>(R.id.passwordInput)
        AlertDialog.Builder(activity)
            .setTitle(R.string.solving_password_title)
            .setMessage(if (repeat) R.string.solving_password_wrong else R.string.solving_password_message)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                listener.submitSolutionDialog(PasswordInformation(input.text.toString().trim()))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
