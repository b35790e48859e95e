/*
 * Feeds a pager one page per entry of drawables: page n shows drawables[n] in a new ImageView, and
 * the page count is the array's length.
 */
package ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** ViewPager2 pages: one preview image per theme. */
class ThemePagerAdapter(private val activity: Activity, private val drawables: Array<Int>) :
    RecyclerView.Adapter<ThemePagerAdapter.Holder>() {

    /**
     * The ImageView is the holder's whole item view, so no layout is inflated.
     */
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        /**
         * FIT_XY stretches each preview to the page size, ignoring its aspect ratio.
         */
        scaleType = ImageView.ScaleType.FIT_XY
    })

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.image.setImageResource(drawables[position])

    override fun getItemCount() = drawables.size
}
