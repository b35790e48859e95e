package com.cylerex.skradio.ui

import android.app.Activity
import android.content.Intent
import androidx.core.net.toUri
import app.radio.util.StreamUrlResolver
import com.afollestad.materialdialogs.MaterialDialog
import com.cylerex.firadio.R

/**
 * The rate dialog: Rate opens the app's store page and, like Never, asks no more; Later asks again
 * on a later launch.
 */
class RateDialogBuilder(private val activity: Activity) {

    private lateinit var dialog: MaterialDialog
    private var neverAgain: (MaterialDialog) -> Unit = {}
    private var later: (MaterialDialog) -> Unit = {}

    fun setup(): RateDialogBuilder {
        dialog = MaterialDialog(activity)
            .title(R.string.rate_title)
            .message(R.string.rate_message)
            .positiveButton(R.string.rate_now) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, StreamUrlResolver.getAppLink(activity).toUri()))
                neverAgain(it)
            }
        return this
    }

    fun onNeverAgain(callback: (MaterialDialog) -> Unit): RateDialogBuilder {
        neverAgain = callback
        return this
    }

    fun onLater(callback: (MaterialDialog) -> Unit): RateDialogBuilder {
        later = callback
        return this
    }

    fun build(): MaterialDialog = dialog
        .neutralButton(R.string.rate_later) { later(it) }
        .negativeButton(R.string.rate_never) { neverAgain(it) }
}
