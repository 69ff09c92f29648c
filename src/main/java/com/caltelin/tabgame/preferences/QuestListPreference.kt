package com.caltelin.tabgame.preferences

import android.app.Activity
import android.content.Context
import com.caltelin.tabgame.Constants
import com.caltelin.tabgame.TabtourApp
import com.caltelin.tabgame.enums.CheckInType
import com.caltelin.tabgame.model.GroupActionDB
import com.caltelin.tabgame.model.GroupDB
import com.caltelin.tabgame.model.QuestDB
import com.caltelin.tabgame.model.WaypointDB
import com.caltelin.tabgame.model.lists.LoadingBehavior
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController
import com.espoto.client.responses.ErrorResponse
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The event's waypoint list, kept in TabtourApp's boxes (quests, groups and group actions taken
 * from the waypoints), loaded from the server, and the finders over it (0 = no match).
 */
object QuestListPreference {

    /**
     * Cleared only after a successful load, so after a failed load the next retrieveWaypointList
     * loads again.
     */
    private const val KEY_SHOULD_UPDATE = "quest_list_should_update"
    private const val KEY_SORTING_COLUMN = "quest_list_sorting_column"
    private const val SORT_BY_NUMBER = "wegpunktNummer"
    private const val SORT_BY_DISTANCE = "distance"
    private val gson = Gson()

    private fun prefs() = SettingsPreference.prefs(TabtourApp.getAppContext())

    private fun waypoints(): List<WaypointDB> = TabtourApp.getWaypointBox().all

    /**
     * LoadListIfEmpty calls back at once when a list is stored and no update is due; otherwise
     * the list is loaded from the server and stored before the callback.
     */
    fun retrieveWaypointList(activity: Activity, behavior: LoadingBehavior, callback: IWaypointResponseCallback?) {
        val shouldUpdate = SettingsPreference.prefs(activity).getBoolean(KEY_SHOULD_UPDATE, false)
        // With LoadListIfEmpty, an empty box still loads.
        if (behavior == LoadingBehavior.LoadListIfEmpty && TabtourApp.getWaypointBox().count() > 0 && !shouldUpdate) {
            callback?.onWaypointListRetrieved()
            return
        }
        loadWaypoints(callback)
    }

    private fun loadWaypoints(callback: IWaypointResponseCallback?) {
        // The controller runs on the current activity, not the one passed to retrieveWaypointList.
        object : SimpleServerRequestController<JsonObject>(TabtourApp.getCurrentActivity(), UseCase.GET_WAYPOINTS, null) {
            override fun createResponse(jsonObject: JsonObject): JsonObject = jsonObject

            override fun onSuccess(json: JsonObject) {
                // The list is stored before the flag is cleared and before the callback, so the
                // callback sees the new list.
                storeWaypointList(gson.fromJson(json.getAsJsonArray("waypoints"), Array<WaypointDB>::class.java).toList())
                updateServerTime(json)
                setShouldUpdateNextTime(false)
                callback?.onWaypointListRetrieved()
            }

            // the callback gets the error itself, no alert
            override fun onError(error: ErrorResponse) {
                // With a null callback (updateAndFilterAllWaypoints), the error goes nowhere and
                // the should-update flag keeps its value.
                callback?.errorRetrievingWaypointList(error)
            }
        }.executeSimpleRequest()
    }

    /** Loads the list again from the server. */
    fun updateAndFilterAllWaypoints() {
        // This ignores the should-update flag and reports no result.
        loadWaypoints(null)
    }

    /** true: the next retrieveWaypointList loads from the server even when a list is stored. */
    fun setShouldUpdateNextTime(shouldUpdate: Boolean) {
        prefs().edit().putBoolean(KEY_SHOULD_UPDATE, shouldUpdate).apply()
    }

    /** The quest list sorts by waypoint number again. */
    fun resetSortingColumn() {
        prefs().edit().putString(KEY_SORTING_COLUMN, SORT_BY_NUMBER).apply()
    }

    /** A main event that does not load all waypoints lists the nearest first. */
    fun resetSortingColumnForMainEvent() {
        prefs().edit().putString(KEY_SORTING_COLUMN, SORT_BY_DISTANCE).apply()
    }

    /** Replaces the stored list; a scan already accepted for a waypoint is kept. */
    fun storeWaypointList(list: List<WaypointDB>) {
        // A server copy replaces the local object by waypointId, so an accepted scan would
        // otherwise be lost. Here the flag is only set, never cleared.
        val scanned = waypoints().filter { it.isQrCheckInDone }.map { it.waypointId }.toSet()
        list.filter { it.waypointId in scanned }.forEach { it.isQrCheckInDone = true }
        store(list)
    }

    /** Replaces the waypoint with the same id (or adds it). */
    fun updateWaypoint(w: WaypointDB) {
        val old = getWaypoint(w.waypointId)
        // The identity check skips the case where the same object is passed, whose own flag
        // already stands.
        if (old != null && old !== w && old.isQrCheckInDone) {
            w.isQrCheckInDone = true
        }
        val list = waypoints().toMutableList()
        val index = list.indexOfFirst { it.waypointId == w.waypointId }
        // Keeps the list order; a new waypoint is appended at the end.
        if (index >= 0) list[index] = w else list.add(w)
        // Rebuilds all four boxes, so quests and groups follow the changed waypoint.
        store(list)
    }

    /** Stores the "waypoint" of a check-in, solve or pass reply, takes its "serverTime" and returns it. */
    fun updateWaypointFromJson(json: JsonObject): WaypointDB {
        val waypoint = gson.fromJson(json.getAsJsonObject("waypoint"), WaypointDB::class.java)
        updateServerTime(json)
        updateWaypoint(waypoint)
        return waypoint
    }

    private fun updateServerTime(json: JsonObject) {
        if (json.has("serverTime")) {
            // A reply without "serverTime" keeps the previous offset.
            EventPreference.getInstance().updateServerTime(TabtourApp.getAppContext(), json.get("serverTime").asLong)
        }
    }

    private fun store(list: List<WaypointDB>) {
        // The maps keep one entry per id. The last waypoint's copy wins, in first-seen order.
        val quests = LinkedHashMap<Long, QuestDB>()
        val groups = LinkedHashMap<Int, GroupDB>()
        val actions = LinkedHashMap<Int, GroupActionDB>()
        for (w in list) {
            w.quest?.let { quests[it.questId] = it }
            // A group with id 0 and no target counts as none. Id 0 with a target is stored under
            // 0.
            w.groupDB.takeIf { it.groupId != 0 || it.target != null }?.let { group ->
                groups[group.groupId] = group
                group.target?.let { actions[it.id] = it }
            }
        }
        // Each box is emptied before put, so ids missing from the list disappear. The four boxes
        // are replaced one after another, not in one step.
        TabtourApp.getWaypointBox().removeAll()
        TabtourApp.getWaypointBox().put(list)
        TabtourApp.getQuestBox().removeAll()
        TabtourApp.getQuestBox().put(quests.values)
        TabtourApp.getGroupBox().removeAll()
        TabtourApp.getGroupBox().put(groups.values)
        TabtourApp.getGroupActionBox().removeAll()
        TabtourApp.getGroupActionBox().put(actions.values)
    }

    fun getWaypoint(id: Int): WaypointDB? = waypoints().firstOrNull { it.waypointId == id }

    fun getWaypointByNr(nr: Int): WaypointDB? = waypoints().firstOrNull { it.wegpunktNummer == nr }

    /** The next visible waypoint by waypoint number, after the last the first. */
    fun getNextWaypointId(id: Int): Int = stepWaypointId(id, 1)

    fun getPreviousWaypointId(id: Int): Int = stepWaypointId(id, -1)

    private fun stepWaypointId(id: Int, step: Int): Int {
        // Hidden waypoints are skipped. The order is by wegpunktNummer, not box order.
        val list = waypoints().filter { !it.isHidden }.sortedBy { it.wegpunktNummer }
        val index = list.indexOfFirst { it.waypointId == id }
        // An unknown or hidden id is returned unchanged.
        if (index < 0) return id
        // Adding size keeps the index non-negative. Example: index 0, step -1, size 5 gives
        // (0-1+5)%5 = 4, the last. A single visible waypoint returns itself.
        return list[(index + step + list.size) % list.size].waypointId
    }

    fun getHavingQr(context: Context): Boolean = waypoints().any { it.checkInType == CheckInType.withQR }

    fun getHavingAr(context: Context): Boolean = waypoints().any { it.checkInType == CheckInType.withAR }

    fun getHavingPw(context: Context): Boolean = waypoints().any { it.checkInType == CheckInType.withPassword }

    /** Where the riddle files (pictures, sounds) of the waypoints are served. */
    fun getBaseUrl(context: Context): String = SettingsPreference.getBaseUrl() + Constants.PATH_RAETSEL

    /** The waypoint whose QR code is code; else the one whose id is code. */
    fun findWaypointIdByQrCode(code: String): Int {
        val list = waypoints()
        // QR codes match trimmed and ignoring case, and empty stored codes never match. The
        // fallback compares the trimmed code to the decimal id, so " 17 " finds id 17.
        return (list.firstOrNull { it.qrCode.isNotEmpty() && it.qrCode.equals(code.trim(), true) }
            ?: list.firstOrNull { it.waypointId.toString() == code.trim() })?.waypointId ?: 0
    }

    fun findWaypointIdByRemoteId(remoteId: String): Int =
        waypoints().firstOrNull { it.arRemoteId.isNotEmpty() && it.arRemoteId == remoteId }?.waypointId ?: 0

    fun findWaypointIdByPassword(password: String): Int =
        waypoints().firstOrNull { it.password.isNotEmpty() && it.password.equals(password.trim(), true) }?.waypointId ?: 0

    fun getAvailableARCheckInIds(): ArrayList<String> =
        ArrayList(waypoints().filter { it.checkInType == CheckInType.withAR && it.arRemoteId.isNotEmpty() }.map { it.arRemoteId })
}
