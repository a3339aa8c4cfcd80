/*
 * Gates all SDK logging behind a single global switch and writes under one fixed tag for the
 * debug, error and warning levels.
 */
package app.audio

import android.util.Log

object Logger {
    /**
     * Starts false, so nothing except the flag-state line in logDebug is written until
     * setDebug(true).
     */
    var debugEnabled: Boolean = false

    @JvmStatic
    fun setDebug(enabled: Boolean) {
        debugEnabled = enabled
    }

    @JvmStatic
    fun logDebug(msg: String) {
        // Every call writes the flag state, even when debug output is off.
        Log.d("VoiceSDK", "isDebug: $debugEnabled")
        if (debugEnabled) Log.d("VoiceSDK", msg)
    }

    @JvmStatic
    fun logError(msg: String) {
        if (debugEnabled) Log.e("VoiceSDK", msg)

    }

    @JvmStatic
    fun logWarning(msg: String) {
        if (debugEnabled) Log.w("VoiceSDK", msg)
    }
}
