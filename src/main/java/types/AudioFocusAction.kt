package types

/** What the player does when another app takes the audio focus, in the settings dialog's order. */
enum class AudioFocusAction {
    pause,
    stop,
    nothing;

    companion object {
        /** Java callers reach the companion as AudioFocusAction.companion. */
        @JvmField
        val companion = this

        /** The stored code is the dialog position, so both pairs agree; unknown codes read as pause. */
        fun fromValue(value: Int): AudioFocusAction = entries.getOrElse(value) { pause }

        fun toValue(action: AudioFocusAction): Int = action.ordinal

        fun fromIndex(index: Int): AudioFocusAction = fromValue(index)

        fun toIndex(action: AudioFocusAction): Int = toValue(action)
    }
}
