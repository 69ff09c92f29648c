package com.caltelin.tabgame.listeners

import android.provider.MediaStore
import com.caltelin.tabgame.Quest

/** video quests: like a photo, with the camera's video capture; the video comes back as a uri. */
class QuestSolveVideoClickListener(waypointId: Int, quest: Quest) : QuestSolvePhotoClickListener(waypointId, quest) {
    /**
     * Only the intent action and the extension change; saving and sending follow the photo flow.
     */
    override val action: String = MediaStore.ACTION_VIDEO_CAPTURE
    override val extension: String = ".mp4"
}
