package com.cylerex.skradio.ui.customViews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * A settings row with a switch: title and caption (android:title, android:summary in layouts).
 * A tap anywhere on the row flips the switch.
 */
class SettingWithSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val caption = TextView(context)
    private val switch = SwitchCompat(context)
    private var listener: ((CompoundButton, Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        minimumHeight = (56 * density).toInt()
        setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
        val outValue = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) setBackgroundResource(outValue.resourceId)
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        caption.alpha = 0.7f
        texts.addView(title)
        texts.addView(caption)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        // The ids must be in ascending order: title (0x010101e1) before summary (0x010101e9).
        val values = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title, android.R.attr.summary))
        title.text = values.getText(0)
        caption.text = values.getText(1)
        values.recycle()
        caption.visibility = if (caption.text.isNullOrEmpty()) GONE else VISIBLE
        switch.setOnCheckedChangeListener { button, checked -> listener?.invoke(button, checked) }
        setOnClickListener { switch.toggle() }
    }

    /** Sets the switch without telling the listener. */
    fun setDefaultValue(checked: Boolean) {
        val current = listener
        listener = null
        switch.isChecked = checked
        listener = current
    }

    fun setOnCheckedChangeListener(listener: (CompoundButton, Boolean) -> Unit) {
        this.listener = listener
    }

    fun setCaption(text: String) {
        caption.text = text
        caption.visibility = VISIBLE
    }
}
