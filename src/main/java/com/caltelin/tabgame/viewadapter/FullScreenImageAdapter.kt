/*
 * Gives a ViewPager one full-size ImageView page per picture name, loaded through
 * QuestGalleryFragment.loadPicture from the private folder plus path. That call downloads the
 * picture from baseUrl when the file is missing. The page view itself is the key object, so
 * isViewFromObject compares by identity and destroyItem removes that same view. currentPosition
 * changes only when the owner calls pageChanged.
 */
package com.caltelin.tabgame.viewadapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.caltelin.tabgame.views.QuestGalleryFragment
import com.espoto.core.utils.UtilStorage

/**
 * One full-screen page per picture name: the file in the private folder under [path], downloaded
 * from [baseUrl] + name when missing.
 */
class FullScreenImageAdapter(
    @Suppress("UNUSED_PARAMETER") fm: FragmentManager,
    private val activity: Activity,
    filepaths: ArrayList<String>?,
    private val baseUrl: String?,
    private val path: String
) : PagerAdapter() {

    /**
     * A null list gives zero pages instead of a crash.
     */
    private val names: List<String> = filepaths ?: emptyList()

    var currentPosition = 0
        private set

    override fun getCount(): Int = names.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(activity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        container.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        QuestGalleryFragment.loadPicture(image, UtilStorage.getPrivateDir() + path, names[position], baseUrl)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    fun pageChanged(position: Int) {
        currentPosition = position
    }
}
