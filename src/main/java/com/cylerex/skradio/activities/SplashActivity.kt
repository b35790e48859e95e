/*
 * Shows the splash screen and tells the view model whether a billing manager could be built. It
 * then follows the loading state: updating shows the updating message, loaded opens MainActivity,
 * and any other state shows please wait.
 */
package com.cylerex.skradio.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import billing.BillingManagerBuilder
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.SplashViewModel
import types.LoadingState
import util.ThemeHelper

/**
 * The launcher: waits for the stations (written once on the first start) and the purchases
 * refresh, then opens MainActivity.
 */
class SplashActivity : AppCompatActivity() {

    private val splashViewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_splash)
        val message = findViewById<TextView>(R.id.tv_splash_message)
        splashViewModel.setIAPSupported(BillingManagerBuilder().build(application) != null)
        splashViewModel.loadingState.observe(this) { state ->
            when (state) {
                LoadingState.isUpdating -> message.setText(R.string.updating_radios)
                LoadingState.isLoaded -> {
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing takes the splash screen off the back stack, so back from
                    // MainActivity does not return here.
                    finish()
                }
                else -> message.setText(R.string.please_wait)
            }
        }
    }
}
