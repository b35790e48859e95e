package utils

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.cast.framework.CastContext

/** Hands on the shared cast context, or null where Google Play services are missing. */
object CastHelper {

    fun withCastContext(activity: Activity, block: (CastContext?) -> Unit) {
        val castContext = try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                CastContext.getSharedInstance(activity)
            } else {
                null
            }
        } catch (e: RuntimeException) {
            // No Play services version tag or options provider in the manifest: play without cast.
            null
        } catch (e: LinkageError) {
            // The Play services library classes or resources are incomplete: play without cast.
            null
        }
        block(castContext)
    }
}
