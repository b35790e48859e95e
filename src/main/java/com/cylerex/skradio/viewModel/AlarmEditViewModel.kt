package com.cylerex.skradio.viewModel

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.radio.RadioStation
import com.cylerex.firadio.R
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import model.Alarm
import model.AlarmEntity
import model.RadioRepository

/**
 * The advanced alarm's form (AlarmEditActivity). Every change is saved and the alarm set again at
 * once. The state is sent again only where the form does not show the change by itself (time,
 * station), since a new state rewrites the form's fields and their watchers call the setters back.
 */
class AlarmEditViewModel(application: Application) : AndroidViewModel(application) {

    private val entity = AlarmEntity.find(true) ?: AlarmEntity().apply { advanced = true }
    private val alarm = MutableLiveData<AlarmEntity?>(entity)
    private val playing = MutableLiveData(false)
    private var preview: MediaPlayer? = null

    fun getAlarm(): LiveData<AlarmEntity?> = alarm

    fun getDays(): Array<Int>? = entity.days

    fun setDays(days: Array<Int>) = save { entity.days = days }

    fun setName(name: String) = save { entity.name = name }

    fun setPostpone(minutes: Int) = save { entity.postpone = minutes }

    fun setEnabled(enabled: Boolean) = save { entity.enabled = enabled }

    fun setVolumeRising(rising: Boolean) = save { entity.volumeRising = rising }

    fun setVolume(volume: Int) {
        save { entity.volume = volume }
        preview?.setVolume(volume / 100f, volume / 100f)
    }

    fun getTimeSetListener() = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute, _ ->
        save {
            entity.hour = hourOfDay
            entity.minute = minute
        }
        alarm.value = entity
    }

    fun getRadios(): List<RadioStation> = RadioRepository.instance.getAll()

    fun setRadio(radio: RadioStation) {
        save { entity.radioId = radio.id }
        alarm.value = entity
    }

    fun isPlaying(): LiveData<Boolean> = playing

    /** Plays the alarm tone at the chosen volume, or stops it. */
    fun togglePreview() {
        if (preview != null) {
            stopPreview()
            return
        }
        preview = MediaPlayer.create(getApplication<Application>(), R.raw.alarm) ?: return
        preview!!.isLooping = true
        preview!!.setVolume(entity.volume / 100f, entity.volume / 100f)
        preview!!.start()
        playing.value = true
    }

    private fun stopPreview() {
        preview?.release()
        preview = null
        playing.value = false
    }

    private fun save(change: () -> Unit) {
        change()
        entity.save()
        Alarm.schedule(getApplication<Application>(), entity)
    }

    override fun onCleared() {
        super.onCleared()
        stopPreview()
    }
}
