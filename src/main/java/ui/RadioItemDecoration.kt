/*
 * Reserves a gap below each row in getItemOffsets and paints that same gap in onDraw, which draws
 * beneath the rows.
 */
package ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.roundToInt

/** A thin grey line under each row of the station list. */
class RadioItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * About one dp in pixels, never under 1: density 2.75 gives 3 px.
     */
    private val height = max(1, context.resources.displayMetrics.density.roundToInt())
    /**
     * ARGB: alpha 0x33 makes a faint mid grey.
     */
    private val paint = Paint().apply { color = 0x33808080 }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, height)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + height).toFloat(), paint)
        }
    }
}
