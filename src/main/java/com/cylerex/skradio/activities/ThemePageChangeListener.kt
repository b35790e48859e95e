package com.cylerex.skradio.activities

import androidx.viewpager2.widget.ViewPager2

/**
 * A callback with nothing of its own to do: ThemesActivity registers it beside its own
 * pageChangeListener, which does all the page work (title, buttons, arrows).
 */
class ThemePageChangeListener : ViewPager2.OnPageChangeCallback()
