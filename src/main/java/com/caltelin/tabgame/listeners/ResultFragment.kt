package com.caltelin.tabgame.listeners

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.caltelin.tabgame.R

/**
 * Headless fragment that starts an activity for a result (camera, scanner) and hands a RESULT_OK
 * answer back to the solve listener that started it; it removes itself afterwards.
 */
class ResultFragment : Fragment() {

    private var onResult: ((Intent?) -> Unit)? = null

    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            onResult?.invoke(result.data)
        }
        remove()
    }

    private fun remove() {
        if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        const val TAG = "SOLVE_RESULT_FRAGMENT"

        fun start(activity: FragmentActivity, intent: Intent, onResult: (Intent?) -> Unit) {
            val fm = activity.supportFragmentManager
            val fragment = ResultFragment()
            fragment.onResult = onResult
            val transaction = fm.beginTransaction()
            fm.findFragmentByTag(TAG)?.let { transaction.remove(it) }
            transaction.add(fragment, TAG).commitNow()
            try {
                fragment.launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.solving_no_app, Toast.LENGTH_LONG).show()
                fragment.remove()
            }
        }
    }
}
