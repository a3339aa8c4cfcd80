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
    private var debugEnabled: Boolean = false

    fun setDebug(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun logDebug(msg: String) {
        // Every call writes the flag state, even when debug output is off.
        Log.d("VoiceSDK", "isDebug: $debugEnabled")
        if (debugEnabled) Log.d("VoiceSDK", msg)
    }

    fun logError(msg: String) {
        if (debugEnabled) Log.e("VoiceSDK", msg)

    }

    fun logWarning(msg: String) {
        if (debugEnabled) Log.w("VoiceSDK", msg)
    }
}
