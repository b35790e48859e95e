package com.cylerex.skradio.enums

/** A notice shown for a station: a hoax, or a station that has ended. Stored as an integer code. */
enum class InfoTypeEnum(private val code: Int) {
    hoax(1),
    ended(2);

    companion object {
        /** 0 (no notice) or an unknown code gives null. */
        fun fromCode(code: Int): InfoTypeEnum? = values().firstOrNull { it.code == code }

        fun toCode(type: InfoTypeEnum?): Int = type?.code ?: 0
    }
}
