/*
 * Follows the device's internet-capable network through a ConnectivityManager callback and turns
 * each change of the tracked network into a network kind (WIFI, CELLULAR, OTHER or NONE), which it
 * hands to ReportEventRunnable. bindNetwork registers the callback once, after checking
 * ACCESS_NETWORK_STATE, and retries one specific SecurityException. After that, the callback
 * updates currentNetwork and calls report, which keeps networkType at the last kind seen. On API
 * 26 and later the callback runs on the main-thread handler.
 */
package app.remotelog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/** The kind of network that the preferred ports are kept under. */
typealias NetworkKey = NetworkType

/**
 * Tracks the network state by registering a connectivity callback.
 */
class NetworkStateBinder(
    private val context: Context,
    @JvmField val callbacks: (NetworkType, NetworkType) -> Unit
) {
    var connected = false
    var isBound = false
    /**
     * currentKey reads this field. report updates it only after its event has run, so during that
     * run it still holds the previous kind.
     */
    @JvmField var networkType = NetworkType.NONE
    var currentNetwork: Network? = null
    // The network last reported to callbacks.
    private var reported: Network? = null
    val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val networkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
    }
    /**
     * Built lazily once, so every registration attempt passes the same callback instance.
     */
    val networkCallback: ConnectivityManager.NetworkCallback by lazy {
    object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // If nothing was tracked yet, the lost network is stored first and connected is set.
            // Either way currentNetwork is then replaced by the system's active network, which may
            // be null and then reports NONE.
            if (this@NetworkStateBinder.currentNetwork == null) {
                this@NetworkStateBinder.currentNetwork = network
                connected = true
                Log.d("AmneziaWG/NetworkState", "Set default network to $network")
            }
            Log.v("AmneziaWG/NetworkState", "Lost active network: $network")
            val nextNetwork = connectivityManager.activeNetwork
            Log.v("AmneziaWG/NetworkState", "Got active network: $nextNetwork")
            this@NetworkStateBinder.currentNetwork = nextNetwork
            report(nextNetwork)
        }

        override fun onAvailable(network: Network) {
            Log.v("AmneziaWG/NetworkState", "Got available network: $network")
            this@NetworkStateBinder.currentNetwork = network
            report(network)
        }
    }
    }

    fun currentKey(): NetworkKey = networkType

    // Hands (old type, new type) to callbacks when the tracked network changes; no network is NONE.
    private fun report(next: Network?) {
        // Repeated deliveries of the same Network, including null after null, produce no event.
        if (next == reported) return
        reported = next
        val caps = next?.let { connectivityManager.getNetworkCapabilities(it) }
        // WiFi is tested before cellular, so a network with both transports counts as WIFI. A null
        // network, or one whose capabilities cannot be read, gives NONE.
        val type = when {
            caps == null -> NetworkType.NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.OTHER
        }
        // For NONE the event carries the previous kind with 0, otherwise the new kind with 1. For
        // example, WIFI followed by a loss gives (WIFI, 0).
        if (type == NetworkType.NONE) ReportEventRunnable(this, networkType, 0).run() else ReportEventRunnable(this, type, 1).run()
        networkType = type
    }

    suspend fun bindNetwork() {
        // The isBound guard keeps the same callback from being registered twice.
        if (isBound) {
            Log.d("AmneziaWG/NetworkState", "Network listener already bound")
            return
        }
        
        val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
        // Without the permission it returns quietly and leaves isBound false, so a later call can
        // try again.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            Log.e("AmneziaWG/NetworkState", "ACCESS_NETWORK_STATE permission not granted, cannot bind network listener")
            return
        }
        
        Log.i("AmneziaWG/NetworkState", "Binding network listener (SDK ${Build.VERSION.SDK_INT})")
        
        // Registration may be rejected with a SecurityException naming the wrong package;
        // retry a few times with a fixed one-second pause.
        var retryCount = 0
        val maxRetries = 5
        
        while (retryCount < maxRetries) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    connectivityManager.registerBestMatchingNetworkCallback(networkRequest, networkCallback, handler)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectivityManager.registerNetworkCallback(networkRequest, networkCallback, handler)
                } else {
                    connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                }
                isBound = true
                Log.i("AmneziaWG/NetworkState", "Network listener bound successfully")
                return
            } catch (e: SecurityException) {
                Log.e("AmneziaWG/NetworkState", "Failed to bind network listener: $e")
                
                // Only this message is retried, with at most 5 attempts and 4 one-second pauses.
                // On the fifth failure retryCount reaches 5 and the exception is rethrown. Any
                // other exception is rethrown at once.
                if (e.message?.contains("Package android does not belong to") == true) {
                    retryCount++
                    if (retryCount < maxRetries) {
                        delay(1000L)
                        continue
                    }
                }
                throw e
            } catch (e: Exception) {
                Log.e("AmneziaWG/NetworkState", "Failed to bind network listener", e)
                throw e
            }
        }
    }
}
