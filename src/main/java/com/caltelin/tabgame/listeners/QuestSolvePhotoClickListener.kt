package com.caltelin.tabgame.listeners

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.caltelin.tabgame.Quest
import com.espoto.core.utils.UtilStorage
import java.io.File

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
            // If nothing could be saved, nothing is sent.
            if (ResultFragment.saveResult(quest, data, file)) {
                // The answer text is the file name only; the file itself goes along with it.
                sendAnswer(file.name, file)
            }
        }
    }
}
