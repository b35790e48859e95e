package util

import android.app.Activity
import app.radio.RadioStation
import com.cylerex.skradio.MyApplication

/**
 * The settings export: every stored setting except the purchases (the store restores those, a file
 * must not), the billing stand-in's key and the selected station's id (ids differ between
 * installs), plus the own streams and the favourites in their order, both kept by station name.
 * A restored paid theme takes effect only once it is owned, as ThemesActivity checks it.
 */
object SettingsBackup {

    private const val OWN_STREAMS = "own_streams"
    private const val FAVOURITES = "favourites"

    /** The purchase each paid theme id (key_theme) needs. */
    private val themeSkus = mapOf("2" to "green_theme", "3" to "black_theme", "4" to "black_theme", "5" to "light_theme", "6" to "purple_theme")

    private fun isBackedUp(key: String) = key.startsWith("key_") && !key.startsWith("key_inapp_") &&
        key != "key_selected_source_id" && key != "key_billing_unavailable"

    private fun isRestored(key: String, value: String) =
        key != "key_theme" || themeSkus[value]?.let { ThemeHelper.isUnlocked("key_inapp_$it") } != false

    private fun stations(list: List<*>) = list.filterIsInstance<RadioStation>()

    fun collectSettings(activity: Activity): Map<String, Any?> {
        val settings = mutableMapOf<String, Any?>()
        settings.putAll(MyApplication.COMPANION.database().preferences.filterKeys(::isBackedUp))
        settings[OWN_STREAMS] = stations(RadioStation.COMPANION.ownStations).map {
            mapOf("name" to it.name, "url_lq" to it.lowQualityUrl, "url_hq" to it.highQualityUrl, "website" to it.website)
        }
        settings[FAVOURITES] = stations(RadioStation.COMPANION.favouriteOnlyStations)
            .sortedWith(RadioStation.COMPANION.favouriteOrderComparator()).map { it.name }
        return settings
    }

    /**
     * Reads the whole backup before writing anything, so a file of the wrong shape throws and
     * changes nothing. Own streams whose name is taken are skipped; the favourites are replaced.
     */
    fun restoreSettings(activity: Activity, settings: Map<String, Any?>) {
        val database = MyApplication.COMPANION.database()
        val preferences = settings.filterKeys(::isBackedUp).mapValues { (key, value) ->
            val text = value as? String ?: (value as Number).toLong().toString()
            // A key the app parses as a number must stay a number, or the settings screen would fail to open.
            require(database.getPreference(key).toLongOrNull() == null || text.toLongOrNull() != null) { key }
            text
        }
        val ownStreams = (settings[OWN_STREAMS] as List<*>?)?.map {
            val stream = it as Map<*, *>
            RadioStation(stream["name"] as String, stream["url_lq"] as String?, stream["url_hq"] as String?, stream["website"] as String?, true)
        }
        val favourites = (settings[FAVOURITES] as List<*>?)?.map { it as String }
        require(preferences.isNotEmpty() || ownStreams != null || favourites != null) { "not a settings backup" }

        preferences.filter { (key, value) -> isRestored(key, value) }.forEach { (key, value) -> database.setPreference(key, value) }
        val names = stations(RadioStation.COMPANION.allStations).map { it.name }.toSet()
        ownStreams?.filter { it.name !in names }?.forEach { it.save() }
        if (favourites != null) {
            for (station in stations(RadioStation.COMPANION.allStations)) {
                val position = favourites.indexOf(station.name)
                if (position < 0 && !station.isFavourite) continue
                station.setFavourite(position >= 0)
                if (position >= 0) {
                    station.favouriteOrder = position + 1
                    station.save()
                }
            }
        }
    }
}
