package com.cylerex.skradio.ui.customViews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row: a title and, below it, a caption. In layouts they come from android:title and
 * android:summary.
 */
class SettingBasic @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val caption = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        addView(title)
        addView(caption)
        setUpRow(title, caption, attrs)
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setTitleColor(color: Int) {
        title.setTextColor(color)
    }

    fun setCaption(text: String) {
        caption.text = text
        caption.visibility = VISIBLE
    }
}

/** A settings row's size, padding and touch feedback, and its title and caption from android:title and android:summary. */
internal fun LinearLayout.setUpRow(title: TextView, caption: TextView, attrs: AttributeSet?) {
    gravity = Gravity.CENTER_VERTICAL
    val density = resources.displayMetrics.density
    minimumHeight = (56 * density).toInt()
    setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
    val outValue = TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) setBackgroundResource(outValue.resourceId)
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    caption.alpha = 0.7f
    // The ids must be in ascending order: title (0x010101e1) before summary (0x010101e9).
    val values = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title, android.R.attr.summary))
    title.text = values.getText(0)
    caption.text = values.getText(1)
    values.recycle()
    caption.visibility = if (caption.text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
