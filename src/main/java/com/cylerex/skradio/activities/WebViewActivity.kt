/*
 * Loads the station's website in a WebView with JavaScript on, and shows each page's address as
 * the toolbar subtitle.
 */
package com.cylerex.skradio.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.CurrentUrlViewModel
import com.google.android.material.appbar.MaterialToolbar
import util.ThemeHelper

/**
 * A station's website (extra_url) under the station's name (extra_radio_name). The page shown is
 * kept in CurrentUrlViewModel, so a recreated screen goes on where it was; back goes back in the
 * page history first.
 */
class WebViewActivity : AppCompatActivity() {

    private val currentUrlViewModel: CurrentUrlViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<MaterialToolbar>(R.id.t_webview_toolbar)
        toolbar.title = intent.getStringExtra("extra_radio_name") ?: getString(R.string.website)
        toolbar.setNavigationOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.wv_website)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Runs for each page that starts loading, including links followed inside the
                // page, so the view model holds the last page started.
                currentUrlViewModel.setCurrentUrl(url)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val currentUrl = currentUrlViewModel.currentUrl as MutableLiveData<String?>
        currentUrl.observe(this) { url -> toolbar.subtitle = url }
        // Null only on a first start; a recreated screen keeps the stored address and reloads it
        // instead of the extra.
        if (currentUrl.value == null) currentUrlViewModel.setCurrentUrl(intent.getStringExtra("extra_url"))
        // The page stays blank when neither the view model nor the intent has an address.
        currentUrl.value?.let { webView.loadUrl(it) }
        onBackPressedDispatcher.addCallback(this) {
            // Back leaves the screen only when the WebView has no earlier page.
            if (webView.canGoBack()) webView.goBack() else finish()
        }
    }
}
