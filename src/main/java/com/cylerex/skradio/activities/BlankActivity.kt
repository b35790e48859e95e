package com.cylerex.skradio.activities

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * An empty, see-through screen in the ringing screen's task: starting it clears that task (the
 * old ringing screen), turns the screen on over the lock screen, and it closes itself.
 */
class BlankActivity : Activity() {

    override fun onResume() {
        super.onResume()
        finish()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BlankActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
