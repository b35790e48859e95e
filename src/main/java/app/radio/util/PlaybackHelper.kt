package app.radio.util

import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

import com.cylerex.firadio.R

import java.io.IOException
import java.util.HashMap
import java.util.Random

import kotlin.math.roundToInt

import network.RequestInterceptor

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import okhttp3.internal.immutableListOf

object PlaybackHelper {

    /**
     * Creates a broadcast [PendingIntent] for the given media button action
     */
    fun createMediaButtonIntent(ctx: Context, action: Long): PendingIntent? {
        return if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.M)) {
            val mediaButtonReceiver = findMediaButtonReceiver(ctx)
                ?: return null

            val keyCode = PlaybackStateCompat.toKeyCode(action)
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return null

            Intent(Intent.ACTION_MEDIA_BUTTON).apply {
                component = mediaButtonReceiver
                putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            }.let { mediaButtonIntent ->
                PendingIntent.getBroadcast(
                    ctx,
                    keyCode,
                    mediaButtonIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
        } else {
            MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, action)
        }
    }

    fun getDefaultAlarmUri(ctx: Context): Uri {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: getResourceUri(ctx, R.raw.alarm)
    }

    /**
     * Reads the bitrate metadata of the given url and divides it by 1000 (0 if it can't be read)
     */
    fun getBitrateKbps(url: String): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, HashMap())
            val bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!
            @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            bitrate.toInt() / 1000
        } catch (e: Exception) {
            0
        } finally {
            try {
                retriever.release()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Album art defined on resources
     */
    fun getAlbumArtUri(ctx: Context): Uri {
        return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(ctx.resources.getResourcePackageName(R.drawable.album_art))
                .appendPath(ctx.resources.getResourceTypeName(R.drawable.album_art))
                .appendPath(ctx.resources.getResourceEntryName(R.drawable.album_art))
                .build()
    }

    /**
     * Convert volume in mAudioManager scale to a 0-100 int scale (for seek bars)
     * @return the volume in percent
     */
    fun getVolumePercent(mAudioManager: AudioManager, volume: Int, streamType: Int): Int {
        val maxVolume = mAudioManager.getStreamMaxVolume(streamType) * 1.0
        val currentVolumePercent = volume / maxVolume
        val intVolumePercent = (currentVolumePercent * 100).roundToInt()
        return intVolumePercent
    }

    /**
     * Generates a random user agent, not a real one
     *
     * @return the user agent
     */
    fun buildUserAgent(): String {
        val random = Random()

        val randomWebkit = random.nextInt(537)
        val randomWebkitRevision = random.nextInt(36)

        val random2 = Random()

        val randomBuild = random2.nextInt(684) + 3000
        val randomBuildRevision = random2.nextInt(75)

        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/" +
                randomWebkit + "." + randomWebkitRevision + " (KHTML, like Gecko) Chrome/" +
                "73.0." + randomBuild + "." + randomBuildRevision + " Safari/537.36"
    }

    /**
     * Set image resource to URI
     *
     * @param context the context
     * @param rId     the resource id
     * @return the URI to the given resource
     */
    fun getResourceUri(context: Context, rId: Int): Uri {
        return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.resources.getResourcePackageName(rId))
                .appendPath(context.resources.getResourceTypeName(rId))
                .appendPath(context.resources.getResourceEntryName(rId))
                .build()
    }

    /**
     * Create a new OkHttpClient instance. OkHttp's defaults check SSL certificates and host names
     * against the platform's trusted certificates.
     *
     * @param addRequestInterceptor if true, the request interceptor is added
     * @param http11Only            should use HTTP 1.1 only or not
     * @return the created instance
     */
    fun createHttpClient(addRequestInterceptor: Boolean, http11Only: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()

        if (http11Only) {
            builder.protocols(
                immutableListOf(
                    Protocol.HTTP_1_1
                )
            )
        }

        if (addRequestInterceptor) {
            builder.addInterceptor(RequestInterceptor())
        }

        return builder.build()
    }

    /**
     * Convert volume in a 0-100 int scale to mAudioManager scale
     * @return the volume in mAudioManager scale
     */
    fun percentToVolume(mAudioManager: AudioManager, volume: Int, streamType: Int): Int {
        val maxVolume = mAudioManager.getStreamMaxVolume(streamType) * 1.0
        val currentVolumePercent = volume / 100.0
        val intVolumePercent = (currentVolumePercent * maxVolume).roundToInt()
        return intVolumePercent
    }

    /**
     * Check if it's a HLS url
     *
     * @param url the url to check
     * @return if is a HLS url
     */
    fun isHlsUrl(url: String): Boolean {
        val index = url.lastIndexOf(".")
        return if (index != -1) {
            val extension = url.substring(index)
            extension == ".m3u8"
        } else {
            false
        }
    }

    /**
     * Check if an error is a HTTP_1_1_REQUIRED error
     *
     * @param error the error to check
     * @return the check result
     */
    fun isHttp11RequiredError(error: PlaybackException?): Boolean {
        var streamReset: StreamResetException? = null

        if (error != null && error.cause != null && error.cause is HttpDataSource.HttpDataSourceException) {
            var cause: Throwable? = error.cause

            while (cause != null) {
                cause = cause.cause
                if (cause is StreamResetException) {
                    streamReset = cause
                    break
                }
            }
        }

        return streamReset != null && ErrorCode.HTTP_1_1_REQUIRED == streamReset.errorCode
    }

    fun adjustVolume(mAudioManager: AudioManager, streamType: Int) {
        try {
            mAudioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, 0)
        } catch (se: SecurityException) {
        }
    }


    /**
     * Sets the given volume in the given stream.
     *
     * @param mAudioManager the Audio Manager
     * @param volume        the volume to set
     * @param streamType    the stream type
     */
    fun setVolume(mAudioManager: AudioManager, volume: Int, streamType: Int) {
        try {
            mAudioManager.setStreamVolume(streamType, volume, 0)
        } catch (se: SecurityException) {
        }

    }

    private fun findMediaButtonReceiver(context: Context): ComponentName? {
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
            setPackage(context.packageName)
        }
        val receivers = context.packageManager.queryBroadcastReceivers(intent, 0)
        return when (receivers.size) {
            1 -> {
                val ri = receivers[0]
                ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
            }
            else -> null
        }
    }
}
