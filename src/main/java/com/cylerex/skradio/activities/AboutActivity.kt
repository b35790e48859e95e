/*
 * Shows the about screen with the installed version name filled into the about_version string. The
 * toolbar's navigation button closes it.
 */
package com.cylerex.skradio.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.firadio.R
import com.google.android.material.appbar.MaterialToolbar
import util.ThemeHelper

/** The app's name, version and contact address. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_about)
        findViewById<MaterialToolbar>(R.id.t_about_toolbar).setNavigationOnClickListener { finish() }
        // The flags-only overload of getPackageInfo is deprecated on newer API levels. versionName
        // can be null, which is shown as an empty string.
        @Suppress("DEPRECATION")
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        findViewById<TextView>(R.id.tv_about_version).text = getString(R.string.about_version, version)
    }
}
