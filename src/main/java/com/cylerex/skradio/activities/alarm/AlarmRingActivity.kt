/*
 * Shows the ringing alarm from AlarmViewModel's live data, which setup fills from the alarm id in
 * the intent. Stop cancels the alarm through the view model and closes the screen.
 */
package com.cylerex.skradio.activities.alarm

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.cylerex.firadio.R
import com.cylerex.skradio.services.AlarmStartReceiver
import com.cylerex.skradio.viewModel.AlarmViewModel

/** The ringing screen: the alarm's name, its station and the player's message, and a stop button. */
class AlarmRingActivity : AppCompatActivity() {

    private val alarmViewModel: AlarmViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alarm_ring)
        // Removes the notification AlarmStartReceiver posted under the same id, now that its
        // screen is open.
        NotificationManagerCompat.from(this).cancel(AlarmStartReceiver.NOTIFICATION_ID)

        val name = findViewById<TextView>(R.id.tv_ring_name)
        val station = findViewById<TextView>(R.id.tv_ring_station)
        val message = findViewById<TextView>(R.id.tv_ring_message)
        // An unnamed alarm shows the generic alarm string.
        alarmViewModel.nameLive.observe(this) { name.text = if (it.isNullOrEmpty()) getString(R.string.alarm) else it }
        alarmViewModel.stationLive.observe(this) { station.text = it?.name }
        alarmViewModel.messageLive.observe(this) { message.text = it }
        findViewById<Button>(R.id.b_ring_stop).setOnClickListener {
            alarmViewModel.cancel()
            finish()
        }
        // Called after the observers are registered; an intent without the id gives 0.
        alarmViewModel.setup(intent.getIntExtra(AlarmStartReceiver.EXTRA_ALARM_ID, 0))
    }
}
