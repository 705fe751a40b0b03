package com.welrovan.smart.android.weather.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

object CalendarUtils {
    /**
     * True when the place's offset from UTC, in seconds, is the device's offset now.
     */
    fun isSameTimeZone(offsetSeconds: Int): Boolean =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 == offsetSeconds

    /**
     * The time now at the place with that offset, as "EEE HH:mm".
     */
    fun getFullTime(offsetSeconds: Int): String {
        val format = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
        format.timeZone = SimpleTimeZone(offsetSeconds * 1000, "place")
        return format.format(Date())
    }
}
