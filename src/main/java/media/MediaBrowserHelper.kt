package media

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat

/**
 * Connects a MediaBrowserCompat to the given service, keeps a MediaControllerCompat for the session
 * while connected and subscribes to the service's root, handing its children to [onChildrenLoaded].
 */
open class MediaBrowserHelper(
    private val context: Context,
    private val serviceClass: Class<out MediaBrowserServiceCompat>
) {
    private var mediaBrowser: MediaBrowserCompat? = null
    private var mediaController: MediaControllerCompat? = null
    private var controllerCallback: MediaControllerCompat.Callback? = null

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val browser = mediaBrowser ?: return
            val controller = MediaControllerCompat(context, browser.sessionToken)
            mediaController = controller
            controllerCallback?.let { callback ->
                controller.registerCallback(callback)
                // A new controller reports nothing until the next change, so the current state is handed on now
                controller.metadata?.let { callback.onMetadataChanged(it) }
                controller.playbackState?.let { callback.onPlaybackStateChanged(it) }
                controller.extras?.let { callback.onExtrasChanged(it) }
            }
            onConnected(controller)
            browser.subscribe(browser.root, subscriptionCallback)
        }

        override fun onConnectionSuspended() {
            releaseController()
        }
    }

    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            this@MediaBrowserHelper.onChildrenLoaded(parentId, children)
        }
    }

    /** Sets the callback the session's controller reports to; [connectMedia] connects. */
    fun connect(callback: MediaControllerCompat.Callback) {
        controllerCallback = callback
    }

    fun connectMedia() {
        if (mediaBrowser != null) return
        mediaBrowser = MediaBrowserCompat(context, ComponentName(context, serviceClass), connectionCallback, null)
            .also { it.connect() }
    }

    fun disconnectMedia() {
        releaseController()
        mediaBrowser?.let { browser ->
            if (browser.isConnected) browser.unsubscribe(browser.root)
            browser.disconnect()
        }
        mediaBrowser = null
    }

    fun getMediaController(): MediaControllerCompat? = mediaController

    /** @throws IllegalStateException while the browser is not connected */
    fun getTransportControls(): MediaControllerCompat.TransportControls =
        mediaController?.transportControls ?: throw IllegalStateException("The media browser is not connected")

    open fun onConnected(mediaController: MediaControllerCompat) {}

    open fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {}

    private fun releaseController() {
        controllerCallback?.let { mediaController?.unregisterCallback(it) }
        mediaController = null
    }
}
