/*
 * start adds a new fragment under TAG, replacing any earlier one, and commits it at once so the
 * launcher can be used straight away. The launcher passes the returned intent to onResult only on
 * RESULT_OK. It then removes the fragment for any result code. saveResult turns the returned
 * intent into a file for the photo and video listeners.
 */
package com.caltelin.tabgame.listeners

import android.app.Activity
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.caltelin.tabgame.R
import java.io.File
import java.io.IOException

/**
 * Headless fragment that starts an activity for a result (camera, scanner) and hands a RESULT_OK
 * answer back to the one that started it (a solve listener, the gallery photo); it removes itself afterwards.
 */
class ResultFragment : Fragment() {

    /**
     * This is a plain field, so a fragment recreated by the system has no callback and its result
     * is not passed on.
     */
    private var onResult: ((Intent?) -> Unit)? = null

    /**
     * The Activity Result API needs registration while the fragment is being constructed, before
     * it is created.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            onResult?.invoke(result.data)
        }
        // Cancel and OK alike end here, so the fragment never outlives one result.
        remove()
    }

    private fun remove() {
        if (isAdded) {
            // Allowing state loss lets the removal go through even after the activity has saved
            // its state.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        const val TAG = "SOLVE_RESULT_FRAGMENT"

        @JvmStatic
        fun start(activity: FragmentActivity, intent: Intent, onResult: (Intent?) -> Unit) {
            val fm = activity.supportFragmentManager
            val fragment = ResultFragment()
            fragment.onResult = onResult
            val transaction = fm.beginTransaction()
            // Only one fragment is kept under TAG; an unfinished earlier one is removed in the
            // same transaction.
            fm.findFragmentByTag(TAG)?.let { transaction.remove(it) }
            // commitNow attaches the fragment before launch is called below.
            transaction.add(fragment, TAG).commitNow()
            try {
                fragment.launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.solving_no_app, Toast.LENGTH_LONG).show()
                fragment.remove()
            }
        }
    
        /** Saves a camera answer (a small bitmap in extra "data", or a uri) into the file. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun saveResult(context: Context, data: Intent?, file: File): Boolean {
            // When both are present, the uri is used and the bitmap is ignored.
            val uri = data?.data
            val bitmap = data?.getParcelableExtra<Bitmap>("data")
            try {
                file.parentFile?.mkdirs()
                if (uri != null) {
                    val input = context.contentResolver.openInputStream(uri) ?: return false
                    input.use { i -> file.outputStream().use { i.copyTo(it) } }
                } else if (bitmap != null) {
                    // The bitmap is written as JPEG at quality 90.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                } else {
                    // With neither a uri nor a bitmap the result is false, and the photo listener
                    // sends nothing.
                    return false
                }
                return true
            } catch (e: IOException) {
                Log.e("ResultFragment", "", e)
                // A failed copy returns false, though a partly written file may remain.
                return false
            }
        }
    }
}
