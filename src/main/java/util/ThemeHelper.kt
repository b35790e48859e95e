package util

import android.app.Activity
import com.cylerex.firadio.R
import model.Preference
import ui.ThemeColor

/**
 * The stored theme (key_theme): its style, its colours and its decoration. Ids: 1 ocean (free,
 * the default), 2 forest, 3 and 4 night LCD, 5 light, 6 amethyst.
 */
object ThemeHelper {

    /** colors follow the order of ThemeColor. */
    private class Theme(val style: Int, val key: String, val decoration: Boolean, val colors: IntArray)

    private val themes = mapOf(
        1 to Theme(R.style.AppTheme_Ocean, "ocean", false, intArrayOf(R.color.ocean_primary_dark_color,
            R.color.ocean_main_foreground_color, R.color.ocean_button_secondary_color, R.color.ocean_primary_regular_color)),
        2 to Theme(R.style.AppTheme_Forest, "forest", true, intArrayOf(R.color.forest_primary_dark_color,
            R.color.forest_main_foreground_color, R.color.forest_button_secondary_color, R.color.forest_primary_regular_color)),
        3 to Theme(R.style.AppTheme_Night_One, "night_one", false, intArrayOf(R.color.night_one_primary_dark_color,
            R.color.night_one_main_foreground_color, R.color.night_one_button_secondary_color, R.color.night_one_primary_regular_color)),
        4 to Theme(R.style.AppTheme_Night_Two, "night_two", false, intArrayOf(R.color.night_two_primary_dark_color,
            R.color.night_two_main_foreground_color, R.color.night_two_button_secondary_color, R.color.night_two_primary_regular_color)),
        5 to Theme(R.style.AppTheme_Light, "light", false, intArrayOf(R.color.light_primary_dark_color,
            R.color.light_main_foreground_color, R.color.light_button_secondary_color, R.color.light_primary_regular_color)),
        6 to Theme(R.style.AppTheme_Amethyst, "amethyst", true, intArrayOf(R.color.amethyst_primary_dark_color,
            R.color.amethyst_main_foreground_color, R.color.amethyst_button_secondary_color, R.color.amethyst_primary_regular_color))
    )

    private fun current(): Theme = themes[Preference("key_theme").value.toIntOrNull()] ?: themes.getValue(1)

    /** Call after super.onCreate and before setContentView. */
    fun applyTheme(activity: Activity) = activity.setTheme(current().style)

    /** A purchase flag ("key_inapp_<sku>" = "1"); all_themes also unlocks each theme. */
    fun isUnlocked(key: String): Boolean = Preference.companion.getBoolean(key) ||
        (key.endsWith("_theme") && Preference.companion.getBoolean("key_inapp_all_themes"))

    fun saveTheme(themeId: Int) = Preference("key_theme", themeId.toString()).save()

    /** The colour resource of the ThemeColor named [name] in the current theme. */
    fun getColorResource(name: String): Int = current().colors[ThemeColor.valueOf(name).ordinal]

    fun hasDecoration(): Boolean = current().decoration

    /** The drawable "<name>_<theme>" (e.g. decoration_image_forest) of the current theme. */
    fun getDrawableResource(activity: Activity, name: String): Int =
        activity.resources.getIdentifier(name + "_" + current().key, "drawable", activity.packageName)
}
