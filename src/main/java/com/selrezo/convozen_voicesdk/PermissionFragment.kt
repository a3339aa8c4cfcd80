/*
 * Asks the user for microphone access and reports only the microphone outcome to a callback. It
 * also requests Bluetooth-connect on Android 12 and newer, and notification posting on Android 13
 * and newer. Callers build it with create so the callback is set, attach it to an activity, then
 * call requestAudioPermissions. The result hook invokes the callback once and then removes the
 * fragment.
 */
package com.selrezo.convozen_voicesdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Headless Fragment used to request Android runtime permissions
 * and report whether the microphone permission was granted.
 */
class PermissionFragment : Fragment() {

    @JvmField
    var resultCallback: ((Boolean) -> Unit)? = null

    companion object {
        @JvmField
        var requestCounter = 0

        fun create(onResult: (Boolean) -> Unit): PermissionFragment {
            return PermissionFragment().apply {
                this.resultCallback = onResult
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so its callback, across activity recreation while the
        // permission dialog is showing.
        retainInstance = true
    }

    fun requestAudioPermissions() {
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        requestPermissions(permissions.toTypedArray(), 1001)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results carrying any other request code are ignored, and the fragment stays attached.
        if (requestCode == 1001) {
            val micIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
            // Only the microphone decides the outcome: a granted microphone with Bluetooth denied
            // still yields true, and empty results, as on a cancelled dialog, yield false through
            // getOrNull.
            val isGranted =
                (micIndex != -1 && grantResults.getOrNull(micIndex) == PackageManager.PERMISSION_GRANTED)

            // Provide the result back to the original plugin caller
            resultCallback?.invoke(isGranted)

            // Remove this fragment once the result has been delivered
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
