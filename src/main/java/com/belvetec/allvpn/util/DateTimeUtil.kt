/*
 * Formats the date in the device's default time zone, so a new day begins at local midnight.
 */
package com.belvetec.allvpn.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtil {
    /** Today as yyyy-MM-dd: callers compare it with a stored value to tell a new day. */
    fun getCurrentTime(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
