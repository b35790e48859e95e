package ui

import android.app.Activity
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** Insets every page by a margin on both sides, so the neighbouring pages can peek in. */
class ThemePageMarginDecoration(activity: Activity, @DimenRes marginRes: Int) : RecyclerView.ItemDecoration() {

    private val margin = activity.resources.getDimensionPixelSize(marginRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = margin
        outRect.right = margin
    }
}
