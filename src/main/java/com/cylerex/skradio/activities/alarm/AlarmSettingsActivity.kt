/*
 * Reuses AlarmEditActivity's behaviour with the alarm layout. The binding is inflated and set as
 * content before the inherited listener and observer setup runs.
 */
package com.cylerex.skradio.activities.alarm

import android.os.Bundle
import app.alarm.ui.AlarmEditActivity
import app.radio.util.AdsBannerHelper
import databinding.AlarmBinding
import util.ThemeHelper

/** The advanced alarm's form (with the full-alarms purchase): AlarmEditActivity on the alarm layout. */
class AlarmSettingsActivity : AlarmEditActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        binding = AlarmBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AdsBannerHelper.setupStatusBar(window, applicationContext)
        bindClickListeners()
        observeViewModels()
    }
}
