// Stand-in for the analytics service: nothing leaves the device; every call is written to Logcat
// (tag "Analytics").
package analytics

import android.content.Context
import android.util.Log

class Analytics {

    fun logEvent(context: Context, event: String) {
        Log.i(TAG, event)
    }

    fun logEvent(context: Context, event: String, param: String, value: Int) {
        Log.i(TAG, "$event $param=$value")
    }

    fun logSearch(context: Context, event: String, param: String, value: String) {
        Log.i(TAG, "$event $param=$value")
    }

    private companion object {
        const val TAG = "Analytics"
    }
}

class AnalyticsBuilder {
    fun build(context: Context): Analytics = Analytics()
}
