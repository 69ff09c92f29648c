package com.caltelin.tabgame.listadapter

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.caltelin.tabgame.model.WaypointDB
import com.espoto.core.callbacks.Callback

/**
 * Base of the solve lists: the waypoint whose quest is answered, the callback run after each change,
 * and the vote rules (exact number of votes, vote budget).
 */
abstract class AbstractSolveAdapter<VH : RecyclerView.ViewHolder>(
    val context: Context,
    val waypoint: WaypointDB,
    val callback: Callback
) : RecyclerView.Adapter<VH>() {

    /**
     * Both stay at false and 0 until set; the subclass decides how they are checked.
     */
    var exactVotes = false
    var maxVotes = 0

    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
