/*
 * Plays a triggered alarm, preferring the alarm's station stream and falling back to a default
 * alarm sound. setup starts one run: it waits up to ten seconds for a connectivity broadcast, then
 * resolveStreamUri picks a URI and either starts playback under audio focus or hands off to the
 * alarm screen through launchAlarmScreen. Streams play through ExoPlayer with one HTTP/1.1 retry,
 * and local sounds play through a looping MediaPlayer whose failures also end in
 * launchAlarmScreen. The music volume is saved before playback and written back by
 * releaseResources, which stopAlarm, cancel, onCleared and launchAlarmScreen all reach. Status
 * text, station and name reach the UI through LiveData.
 */
package com.cylerex.skradio.viewModel

import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.MediaItem
import analytics.Analytics
import analytics.AnalyticsBuilder
import android.annotation.TargetApi
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import com.cylerex.firadio.R
import com.cylerex.skradio.activities.BlankActivity
import com.cylerex.skradio.services.AlarmStartReceiver
import androidx.media3.common.util.Util
import model.Alarm
import model.AlarmEntity
import app.radio.RadioStation
import model.Preference as SettingsRepository
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.radio.util.StreamUrlResolver
import app.radio.util.PlaybackHelper

/**
 * Implements the focus listener so that both focus-request paths and the legacy abandon call can
 * pass this.
 */
class AlarmViewModel(application: Application) : AndroidViewModel(application), AudioManager.OnAudioFocusChangeListener  {

    companion object {
        /**
         * Volume floor in percent when full alarms are off.
         */
        private const val MIN_VOLUME = 20
        /**
         * Floor in percent for the alarm's own volume setting.
         */
        private const val MIN_ALARM_VOLUME = 5
        /**
         * Delay in milliseconds between volume steps of a rising alarm.
         */
        private const val VOLUME_RESET_INTERVAL_MS = 5000L

        /**
         * Share of the stream's maximum volume at which a rising alarm stops stepping.
         */
        private const val VOLUME_HIGH_THRESHOLD = 0.6
    }


	/**
	 * Assigned only in resolveStreamUri, which runs before startAlarm reads it.
	 */
	private lateinit var streamUri: Uri

	private var alarm: Alarm? = null
	private var exoPlayer: ExoPlayer? = null
	private var mediaPlayer: MediaPlayer? = null
	private var audioManager: AudioManager? = null
	private var audioFocusRequest: AudioFocusRequest? = null
	private var networkReceiver: BroadcastReceiver? = null
	/**
	 * Volume index captured by initVolume and written back by releaseResources.
	 */
	private var savedVolume = 0
	/**
	 * Set by stopAlarm and cleared by resolveStreamUri, so startMediaPlayer can tell that a stop
	 * came in before the player started.
	 */
	private var stopRequested = false
	private var usingDefaultUri = false
	/**
	 * True only after cancel, so releaseResources skips stopOtherAlarms.
	 */
	private var released = false
	private var started = false
	/**
	 * Set on the first HTTP/1.1 retry, so onPlayerError retries at most once; startAlarm passes it
	 * on as http11Only.
	 */
	private var retrying = false


	private var connectionHandler: Handler? = null
	private var volumeHandler: Handler? = null
	private var connectionTimeout: Runnable? = null
	private var volumeRunnable: Runnable? = null

	/**
	 * Starts as the please-wait text and is later replaced by the no-connection text or the stream
	 * title.
	 */
	val messageLive = MutableLiveData<String>(getApplication<Application>().getString(R.string.please_wait))
	val stationLive = MutableLiveData<RadioStation?>(null)
	val nameLive = MutableLiveData<String?>(null)

	private val settings by lazy { SettingsRepository("key_inapp_full_alarms") }
	private val analytics: Analytics by lazy { AnalyticsBuilder().build(getApplication<Application>()) }


	/**
	 * Timeout path: after ten seconds with no connected broadcast, playback is still attempted,
	 * and resolveStreamUri picks the default sound when no network is available.
	 */
	private fun onNoConnection() {
		messageLive.value = getApplication<Application>().getString(R.string.no_connection)
		unregisterNetworkReceiver()
		resolveStreamUri()
	}

	private fun startAlarm() {
		// Kept in the field so the abandon methods use the same manager that requested focus.
		audioManager = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		when {
			StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.O) -> {
				requestFocusApi26()
			}

			else -> {
				requestFocusLegacy()
			}
		}
		when (usingDefaultUri) {
			true -> {
				startMediaPlayer(streamUri)
			}

			else -> {
				startPlayer(streamUri, retrying)
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private fun requestFocusApi26() {
		val attributes = AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build()
		// Focus callbacks run on the main looper, the same thread as the connection and volume
		// handlers.
		audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(attributes)
				.setAcceptsDelayedFocusGain(true)
				.setOnAudioFocusChangeListener(this, Handler(Looper.getMainLooper()))
				.build()
		audioManager?.requestAudioFocus(audioFocusRequest!!)
	}

	@Suppress("DEPRECATION")
	private fun requestFocusLegacy() {
		audioManager?.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
	}

	private fun resolveStreamUri() {
		stopRequested = false
		try {
			// Example: on Wi-Fi the station's high-quality URL is chosen, on other networks the
			// low-quality one.
			val alarmStation = alarm?.entity()?.station()
			val url = when {
				alarmStation != null -> when (StreamUrlResolver.isOnWifi(getApplication<Application>())) {
					true -> alarmStation.highQualityUrl
					false -> alarmStation.lowQualityUrl
				}
				else -> null
			}
			when {
				url != null && StreamUrlResolver.isNetworkAvailable(getApplication<Application>()) -> {
					usingDefaultUri = false
					streamUri = Uri.parse(url)
				}

				else -> {
					usingDefaultUri = true
					streamUri = PlaybackHelper.getDefaultAlarmUri(getApplication<Application>())
				}
			}
		} catch (e: Exception) {
			usingDefaultUri = true
			streamUri = PlaybackHelper.getDefaultAlarmUri(getApplication<Application>())
		}

		when {
			// When shouldDeferAlarm holds, nothing plays here and the alarm screen takes over.
			StreamUrlResolver.shouldDeferAlarm(getApplication<Application>()) -> launchAlarmScreen()
			else -> startAlarm()
		}
	}

	private fun startPlayer(uri: Uri, http11Only: Boolean) {
		val context = getApplication<Application>()
		exoPlayer = ExoPlayer.Builder(context).build()

		val uriString = uri.toString()
		val userAgent = when {
			uriString.contains("http://radio-stream.example/radio") -> PlaybackHelper.buildUserAgent()
			else -> Util.getUserAgent(context, context.packageName)
		}

		// On the first attempt http11Only is false unless retrying is already set.
		val dataSourceFactory = androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(
				PlaybackHelper.createHttpClient(false, http11Only)
		).setUserAgent(userAgent)
		// HLS URLs get an explicit M3U8 MIME type, and everything else is played as a progressive
		// stream.
		val mediaSource = when {
			PlaybackHelper.isHlsUrl(uriString) -> HlsMediaSource.Factory(dataSourceFactory)
					.createMediaSource(MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build())
			else -> ProgressiveMediaSource.Factory(dataSourceFactory)
					.createMediaSource(MediaItem.Builder().setUri(uri).build())
		}

		exoPlayer!!.apply {
			// Keeps the CPU and Wi-Fi awake while the stream plays.
			setWakeMode(androidx.media3.common.C.WAKE_MODE_NETWORK)
			setMediaSource(mediaSource)
			prepare()
			playWhenReady = true
			addListener(object : Player.Listener {
				override fun onPlayerError(error: PlaybackException) {
					when {
						// Retry once with the alternative HTTP client before falling back to the default sound
						!retrying && PlaybackHelper.isHttp11RequiredError(error) -> {
							retrying = true
							exoPlayer?.release()
							exoPlayer = null
							startPlayer(uri, http11Only = true)
						}

						else -> {
							startMediaPlayer(PlaybackHelper.getDefaultAlarmUri(context))
						}
					}
				}

				override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
					// A null title also replaces the status message, leaving it null.
					messageLive.value = mediaMetadata.title?.toString()
				}
			})
		}
	}

	private fun startMediaPlayer(uri: Uri) {
		try {
			val context = getApplication<Application>()
			// MediaPlayer.create returns null when the URI cannot be prepared; the bundled raw
			// alarm is then tried and the fallback is logged.
			mediaPlayer = MediaPlayer.create(context, uri)
			when (mediaPlayer) {
				null -> {
					mediaPlayer = MediaPlayer.create(context, PlaybackHelper.getResourceUri(context, R.raw.alarm))
					analytics.logEvent(getApplication<Application>(), "alarm_triggered_default")
				}
			}
			mediaPlayer!!.apply {
				// Looping keeps a short sound ringing until the alarm is stopped.
				isLooping = true
				setOnErrorListener { mp, what, extra -> onMediaPlayerError(mp, what, extra) }
				start()
				// If stopAlarm ran while this player was being built, releaseResources has already
				// passed, so the player is stopped and released here.
				when (stopRequested) {
					true -> {
						stop()
						release()
					}
					else -> Unit
				}
			}
		} catch (e: Exception) {
			// Any exception while starting falls through to the alarm screen.
			launchAlarmScreen()
		}
	}

	private fun onMediaPlayerError(
			mp: MediaPlayer,
			what: Int,
			extra: Int
	): Boolean {
		// Returning true marks the error as handled, so MediaPlayer does not go on to its
		// completion callback.
		launchAlarmScreen()
		return true
	}

	private fun launchAlarmScreen() {
		// Stops first, so sound, focus, receivers and timers are released before the receiver and
		// activity start.
		stopAlarm()
		AlarmStartReceiver.trigger(getApplication<Application>())
		BlankActivity.start(getApplication<Application>())
	}


	/**
	 * Examples: a rising alarm starts at 10% and steps every five seconds; a fixed setting of 3%
	 * is raised to 5%; with full alarms off, 15% is raised to 20% and higher volumes stay as they
	 * are.
	 */
	private fun adjustVolume(manager: AudioManager) {
		when {
			isFullAlarmsEnabled() -> {
				when {
					alarm?.entity()?.isVolumeRising() == true -> {
						val startVolume = PlaybackHelper.percentToVolume(manager, 10, AudioManager.STREAM_MUSIC)
						PlaybackHelper.setVolume(manager, startVolume, AudioManager.STREAM_MUSIC)
						volumeRunnable = Runnable {
							enforceVolume(manager, AudioManager.STREAM_MUSIC)
						}
						volumeHandler = Handler(Looper.getMainLooper())
						volumeHandler!!.postDelayed(volumeRunnable!!, VOLUME_RESET_INTERVAL_MS)
					}


					else -> {
						alarm?.let {
							val volumePercent = it.entity().volumePercent()
							val actualVolume = when {
								volumePercent < MIN_ALARM_VOLUME -> MIN_ALARM_VOLUME
								else -> volumePercent
							}
							PlaybackHelper.setVolume(manager, PlaybackHelper.percentToVolume(manager, actualVolume, AudioManager.STREAM_MUSIC), AudioManager.STREAM_MUSIC)
						}
					}
				}
			}
			else -> {
				when {
					PlaybackHelper.getVolumePercent(manager, manager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.STREAM_MUSIC) < MIN_VOLUME -> {
						PlaybackHelper.setVolume(manager, PlaybackHelper.percentToVolume(manager, MIN_VOLUME, AudioManager.STREAM_MUSIC), AudioManager.STREAM_MUSIC)
					}
				}
			}
		}
	}

	// Raises the volume step by step until it reaches the threshold share of the maximum
	private fun enforceVolume(manager: AudioManager, stream: Int) {
		when {
			// Example: with a maximum of 15 the threshold is 9.0, so at volume 9 it steps once
			// more and reposts; once the volume is above 9, no further step is posted.
			manager.getStreamVolume(stream) <= manager.getStreamMaxVolume(stream) * VOLUME_HIGH_THRESHOLD -> {
				PlaybackHelper.adjustVolume(manager, stream)
				volumeHandler!!.postDelayed(volumeRunnable!!, VOLUME_RESET_INTERVAL_MS)
			}
		}
	}

	private fun saveVolume(manager: AudioManager) {
		// Stores the raw index rather than a percent, so releaseResources can restore it directly.
		savedVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
	}

	private fun initVolume() {
		val manager = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		saveVolume(manager)
		adjustVolume(manager)
	}


	private fun unregisterNetworkReceiver() {
		// The null check lets several paths call this more than once; unregistering an already
		// removed receiver would throw IllegalArgumentException.
		when (networkReceiver) {
			null -> return
			else -> {
				getApplication<Application>().unregisterReceiver(networkReceiver)
				networkReceiver = null
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.O)
	private fun abandonFocusApi26() {
		audioFocusRequest?.let {
			audioManager?.abandonAudioFocusRequest(it)
		}
	}

	@Suppress("DEPRECATION")
	private fun abandonFocusLegacy() {
		audioManager?.abandonAudioFocus(this)
	}


	private fun stopOtherAlarms() {
		when {
			// With full alarms off, finishing an alarm any way other than cancel deactivates every
			// stored alarm.
			!isFullAlarmsEnabled() -> AlarmEntity.findAll().map { it.deactivate() }
		}
	}

	private fun releaseResources() {
		exoPlayer?.release()
		exoPlayer = null
		mediaPlayer?.release()
		mediaPlayer = null
		when {
			volumeHandler != null && volumeRunnable != null -> {
				volumeHandler!!.removeCallbacks(volumeRunnable!!)
			}
		}
		val manager = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		// Puts back the volume the user had before the alarm changed it.
		PlaybackHelper.setVolume(manager, savedVolume, AudioManager.STREAM_MUSIC)
		when {
			StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.O) -> {
				abandonFocusApi26()
			}

			else -> {
				abandonFocusLegacy()
			}
		}
		when {
			connectionHandler != null && connectionTimeout != null -> {
				connectionHandler!!.removeCallbacks(connectionTimeout!!)
			}
		}
		unregisterNetworkReceiver()
		// cancel sets released before calling stopAlarm, so a dismissal skips stopOtherAlarms.
		when (released) {
			false -> stopOtherAlarms()
			else -> Unit
		}
	}


	private fun isFullAlarmsEnabled(): Boolean {
		// The setting is stored as a number, and only 1 counts as enabled.
		return settings.value.toInt() == 1
	}



	//region START ALARM
	private fun startMonitoring() {
		// Gives the network ten seconds to connect before onNoConnection runs.
		connectionTimeout = Runnable { onNoConnection() }
		connectionHandler = Handler(Looper.getMainLooper())
		connectionHandler!!.postDelayed(connectionTimeout!!, 10000L)

		networkReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
				val activeNetwork = cm.activeNetworkInfo
				// Only a connected network ends the wait; broadcasts about a disconnect are
				// ignored and the timeout keeps running.
				when {
					activeNetwork != null && activeNetwork.isConnected -> {
						connectionHandler!!.removeCallbacks(connectionTimeout!!)
						unregisterNetworkReceiver()
						resolveStreamUri()
					}
				}
			}
		}
		getApplication<Application>().registerReceiver(networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

		// The volume is set while waiting, so it is ready whichever path starts playback.
		initVolume()
		analytics.logEvent(getApplication<Application>(), "alarm_triggered")
	}
	//endregion

	//region PUBLIC
	fun cancel() {
		// Must be set before stopAlarm so that releaseResources sees it.
		released = true
		stopAlarm()
		alarm?.dismiss()
	}

	fun setup(alarmId: Int) {
		// Only the first call does any work, so a repeated setup does not start a second run.
		when (started) {
			false -> {
				started = true
				// With an id of zero or less there is no alarm, and resolveStreamUri later takes
				// the default sound.
				when (alarmId > 0) {
					true -> {
						alarm = Alarm(alarmId)
						stationLive.value = alarm?.entity()?.station()
						nameLive.value = alarm?.entity()?.name()
					}
					else -> Unit
				}
				startMonitoring()
			}
			else -> Unit
		}
	}

	fun stopAlarm() {
		// Set before releasing, so a MediaPlayer that starts afterwards stops itself at once.
		stopRequested = true
		releaseResources()
	}

	val volume: Int
		get() = alarm?.entity()?.volume() ?: 0
	//endregion

	override fun onAudioFocusChange(focusChange: Int) {
		when {
			// Focus-loss codes are negative, so any loss hands over to the alarm screen and gains
			// are ignored.
			focusChange <= 0 -> launchAlarmScreen()
		}
	}

	override fun onCleared() {
		super.onCleared()
		// released stays false here unless cancel ran, so clearing can also deactivate other
		// alarms.
		releaseResources()
	}

}
