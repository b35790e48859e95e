package com.cylerex.skradio.ui.customViews

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.color.MaterialColors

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
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(title)
        texts.addView(caption)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        setUpRow(title, caption, attrs)
        title.setTextColor(MaterialColors.getColor(this, android.R.attr.textColorPrimary))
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
