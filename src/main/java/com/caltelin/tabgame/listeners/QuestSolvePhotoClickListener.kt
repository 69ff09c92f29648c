package com.caltelin.tabgame.listeners

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Log
import android.view.View
import com.caltelin.tabgame.Quest
import com.espoto.core.utils.UtilStorage
import java.io.File
import java.io.IOException

/**
 * foto quests: the camera app takes the picture, which is saved in the private folder and sent with
 * the answer. Without an output uri the camera answers with a small bitmap (extra "data") or a uri.
 */
open class QuestSolvePhotoClickListener(waypointId: Int, quest: Quest) : BaseQuestClickListener(waypointId, quest) {

    protected open val action: String = MediaStore.ACTION_IMAGE_CAPTURE
    protected open val extension: String = ".jpg"

    override fun onClick(v: View) {
        ResultFragment.start(quest, Intent(action)) { data ->
            val file = File(UtilStorage.getPrivateDir() + "solve_" + waypointId + extension)
            if (save(data, file)) {
                sendAnswer(file.name, file)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun save(data: Intent?, file: File): Boolean {
        val uri = data?.data
        val bitmap = data?.getParcelableExtra<Bitmap>("data")
        try {
            file.parentFile?.mkdirs()
            if (uri != null) {
                val input = quest.contentResolver.openInputStream(uri) ?: return false
                input.use { i -> file.outputStream().use { i.copyTo(it) } }
            } else if (bitmap != null) {
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } else {
                return false
            }
            return true
        } catch (e: IOException) {
            Log.e("QuestSolvePhoto", "", e)
            return false
        }
    }
}
