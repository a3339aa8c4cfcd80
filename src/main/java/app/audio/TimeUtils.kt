/*
 * Small time helpers: whole epoch seconds, a URL-encoded local timestamp string, and a map of
 * call-timing fields in microseconds.
 */
package app.audio

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    fun currentTimeSeconds(): Long {
        // Integer division truncates, so 1,999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000
    }

    fun encodedTimestamp(): String {
        // A fresh formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads; the space and colons are form-encoded as "+" and "%3A".
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return URLEncoder.encode(sdf.format(Date()), "UTF-8")
    }

    fun toMicros(seconds: Long): Long {
        return seconds * 1_000_000L
    }

    /**
     * Every field except hangup_time takes the created time, so created 10 and hangup 70 give six
     * fields of "10000000" and a hangup_time of "70000000".
     */
    fun buildTimestampFields(createdTime: Long, hangupTime: Long): Map<String, String> {
        val start = toMicros(createdTime).toString()
        return mapOf(
            "created_time" to start,
            "profile_created_time" to start,
            "progress_time" to start,
            "progress_media_time" to start,
            "answered_time" to start,
            "bridged_time" to start,
            "hangup_time" to toMicros(hangupTime).toString()
        )
    }
}
