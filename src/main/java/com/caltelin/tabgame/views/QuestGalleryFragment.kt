/*
 * Builds a LinearLayout of square thumbnails for a waypoint's pictures, adding the quest's task
 * pictures when isTask is true, and hides the fragment's root when the list is empty. Each tap
 * starts ImageScreen with the whole list, the tapped position, the waypoint id and the base URL,
 * so the full-screen view pages through the same names. The companion loadPicture, also used by
 * FullScreenImageAdapter, shows a placeholder, then the local file, downloading it first when
 * missing. showPicture hands the file to Glide only while the view's activity is alive.
 */
package com.caltelin.tabgame.views

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.caltelin.tabgame.Constants
import com.caltelin.tabgame.ImageScreen
import com.caltelin.tabgame.R
import com.caltelin.tabgame.ServerFile
import com.caltelin.tabgame.model.WaypointDB
import com.caltelin.tabgame.preferences.QuestListPreference
import com.caltelin.tabgame.system.UseCase
import com.espoto.client.RequestClient
import com.espoto.client.download.SimpleDownloadListener
import com.espoto.core.utils.UtilStorage
import com.espoto.pixcore.model.ImageData
import com.espoto.pixcore.model.ImageToLoadSettings
import com.espoto.pixcore.utils.UtilGlide

/**
 * A row of thumbnails of the waypoint's pictures (and the task pictures while the task is shown).
 * A tap opens them in ImageScreen.
 */
class QuestGalleryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quest_gallery, container, false)

    fun updateGallery(id: Int, isTask: Boolean, waypoint: WaypointDB) {
        // Returns with no change if called before onCreateView or after the view is gone.
        val root = view ?: return
        val row = root.findViewById<LinearLayout>(R.id.questGalleryContainer)
        // Clearing first lets the method run again for another waypoint without stacking old
        // thumbnails.
        row.removeAllViews()

        // A copy, so adding task pictures leaves the waypoint's own list unchanged; a null list
        // counts as empty.
        val pictures = ArrayList<String>(waypoint.pictures.orEmpty())
        if (isTask) {
            pictures.addAll(waypoint.quest?.taskPictures.orEmpty())
        }
        if (pictures.isEmpty()) {
            root.visibility = View.GONE
            return
        }
        root.visibility = View.VISIBLE
        // The activity's view with id questGalleryView is shown too, if present; the empty case
        // above hides only this fragment's root, not that view.
        activity?.findViewById<View>(R.id.questGalleryView)?.visibility = View.VISIBLE

        // 80 dp in pixels; for example, density 2.0 gives 160 px thumbnails with a 16 px end
        // margin.
        val size = (80 * resources.displayMetrics.density).toInt()
        val baseUrl = QuestListPreference.getBaseUrl(requireContext())
        pictures.forEachIndexed { position, name ->
            val image = ImageView(requireContext())
            image.layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 10 }
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setOnClickListener {
                startActivity(Intent(requireContext(), ImageScreen::class.java)
                    .putExtra(ImageScreen.PARAM_POSITION, position)
                    .putStringArrayListExtra(ImageScreen.PARAM_FILEPATHS, pictures)
                    .putExtra(ImageScreen.PARAM_WAYPOINT_ID, id)
                    .putExtra(ImageScreen.PARAM_BASE_URL, baseUrl))
            }
            row.addView(image)
            // Thumbnails always load from the PATH_RAETSEL folder under private storage.
            loadPicture(image, UtilStorage.getPrivateDir() + Constants.PATH_RAETSEL, name, baseUrl)
        }
    }

    companion object {
        /**
         * Shows the picture dir+name in the view; when the file is missing it is downloaded first
         * from baseUrl+name (the placeholder stays when that fails).
         */
        @JvmStatic
        fun loadPicture(image: ImageView, dir: String, name: String, baseUrl: String?) {
            // The placeholder is set first, so the view shows something while the file is missing
            // or downloading, and it stays if the download fails.
            image.setImageResource(R.drawable.img_placeholder)
            val data = ImageData()
            data.setFilePath(dir)
            data.setFileName(name)
            data.setFileUrl(baseUrl)
            // Local file first; without a base URL, a missing file just keeps the placeholder.
            if (data.getFile().exists()) {
                showPicture(image, data)
            } else if (baseUrl != null) {
                // Fetched with the GET_VIDEO_FILE use case; the listener checks that the file
                // exists rather than reading countSuccess.
                RequestClient.downloadFile(UseCase.GET_VIDEO_FILE, ServerFile(data), object : SimpleDownloadListener() {
                    override fun onDownloadFinished(countSuccess: Int) {
                        if (data.getFile().exists()) {
                            showPicture(image, data)
                        }
                    }
                }, false)
            }
        }

        private fun showPicture(image: ImageView, data: ImageData) {
            // The download callback may arrive after the screen closed. A context that is not an
            // Activity, or a destroyed activity, skips loading, since Glide.with fails on a
            // destroyed activity.
            val activity = image.context as? android.app.Activity ?: return
            if (activity.isDestroyed) {
                return
            }
            val settings = ImageToLoadSettings(activity, Glide.with(image))
            settings.imageView = image
            settings.setPlaceHolderRes(R.drawable.img_placeholder)
            // The target size comes from the picture's own stored dimensions.
            settings.height = data.height
            settings.width = data.width
            UtilGlide.loadImage(data, settings)
        }
    }
}
