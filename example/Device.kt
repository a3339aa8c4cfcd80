/*
 * What Robolectric's device lacks for a real call, for the example and the tests: a microphone
 * that gives audio at the pace of a real one (Robolectric's AudioRecord reads return at once), and
 * a network that has INTERNET.
 */
package example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

object Device {
    /** The microphone gives sample(i) for its i-th sample, 8000 samples a second. */
    fun microphone(sample: (Int) -> Short) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            var next = 0
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(size / 8L)
                for (i in offset until offset + size) audio[i] = sample(next++)
                return size
            }
        }
    }

    fun tone(i: Int) = (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort()

    fun goOnline(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // A NetworkRequest asks for these beside INTERNET, as a real Wi-Fi network has them.
        for (capability in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)) {
            shadowOf(capabilities).addCapability(capability)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
