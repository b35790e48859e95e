package ui

/** The colour roles each theme defines; util.ThemeHelper.getColorResource takes their names. */
enum class ThemeColor {
    primary_dark_color,
    main_foreground_color,
    button_secondary_color,
    primary_regular_color
}
