/*
 * Sets up process-wide state when the app starts and exposes it to Kotlin and Java callers through
 * static accessors on the companion object. onCreate registers a callback for non-VPN internet
 * networks and installs an uncaught exception handler. It then builds the root shell, tools
 * installer and settings store, picks the night mode and starts the connection watcher. Last, it
 * chooses a backend on an IO coroutine and publishes it through backendDeferred, so getBackend
 * suspends until the choice succeeds or fails. onTerminate flushes the remote log, unbinds the
 * network listener if bound and cancels appScope.
 */
package org.amnezia.awg

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import app.callback.BackendCallback
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.KernelBackend
import org.amnezia.awg.backend.UserspaceBackend
import app.config.NetworkState
import app.lifecycle.ActivityTracker
import app.remotelog.NetworkStateBinder
import app.remotelog.NetworkType
import app.remotelog.NonVpnNetworkCallback
import app.remotelog.NonVpnNetworkState
import app.remotelog.RemoteLog
import app.remotelog.RootChecker
import org.amnezia.awg.util.RootShell
import org.amnezia.awg.util.ToolsInstaller
import app.remotelog.scopeOf
import app.service.MultiLambda
import app.startup.UncaughtHandler
import app.tunnel.PeerConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import org.amnezia.awg.api.TokenManager

class Application : android.app.Application() {
    /**
     * Every lateinit property here is assigned in onCreate, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootShell: RootShell
    lateinit var toolsInstaller: ToolsInstaller
    lateinit var settingsStore: DataStore<Preferences>
    /**
     * Assigned later than the others, on the IO coroutine started at the end of onCreate, so
     * callers should go through getBackend rather than read this directly.
     */
    lateinit var backend: Backend
    lateinit var connectionWatcher: PeerConfig
    lateinit var networkState: NetworkStateBinder

    /**
     * Volatile makes a write from one thread visible to readers on other threads, and JvmField
     * lets Java read the field without a getter.
     */
    @Volatile
    @JvmField
    var initJob: Job? = null

    @Volatile
    @JvmField
    var startTime: Long = 0L

    /**
     * Completed exactly once, with the chosen backend or with the exception that stopped the
     * choice.
     */
    val backendDeferred: CompletableDeferred<Backend> = CompletableDeferred()
    /** The tunnel manager; Java reaches it through Application.Companion.getTunnelManager(). */
    val tunnelManager: PeerConfig
        get() = connectionWatcher
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the handler logs
     * uncaught failures instead of letting them crash the process; the backend coroutine's
     * rethrown error ends up here.
     */
    val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, throwable ->
            Log.e(TAG, throwable.message, throwable)
        }
    )

    init {
        // Set in the constructor, before onCreate runs, so get() already resolves during onCreate.
        instanceRef = WeakReference(this)
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
    }

    override fun onCreate() {
        Log.i("AmneziaWG/Application", userAgent)
        super.onCreate()

        val app = applicationContext
        val appRef: WeakReference<Context> = WeakReference(app)

        // The shared flag stops the callback from being registered a second time if onCreate runs
        // again in this process.
        if (!NonVpnNetworkState.registered) {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Asks for networks that have internet and are not VPNs, so the callback follows the
            // underlying network rather than the tunnel itself.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            val callback: ConnectivityManager.NetworkCallback = NonVpnNetworkCallback()
            // Counts failed attempts. The count is raised before it is compared, so there are at
            // most five attempts with 200 ms pauses between them, about 800 ms of blocking in the
            // worst case.
            var retryCount = 0
            while (true) {
                try {
                    connectivityManager.registerNetworkCallback(request, callback)
                    NonVpnNetworkState.registered = true
                    android.util.Log.i("PZ/NonVpnNetwork", "Registered NON_VPN network callback")
                    break
                } catch (e: SecurityException) {
                    val message = e.message
                    // The system may not yet know the package right after start; retry a few times.
                    if (message != null && message.contains("Package android does not belong to") && ++retryCount < 5) {
                        Thread.sleep(200)
                        continue
                    }
                    // Any other SecurityException, or the fifth failure, is only logged, and
                    // start-up goes on without the callback.
                    android.util.Log.e("PZ/NonVpnNetwork", "Failed to register NON_VPN callback", e)
                    break
                } catch (e: Exception) {
                    android.util.Log.e("PZ/NonVpnNetwork", "Failed to register NON_VPN callback", e)
                    break
                }
            }
        }

        TokenManager.preload(this)
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is passed in, so the new handler receives it alongside each
        // uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtHandler(defaultHandler))

        RemoteLog.info("AmneziaWG/Application", "App starting: $userAgent")
        registerActivityLifecycleCallbacks(ActivityTracker())

        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext)
        // On first access, the migration copies only the split_tunnel_russia key from the
        // SharedPreferences file named settings into the DataStore file of the same name.
        settingsStore = PreferenceDataStoreFactory.create(
            migrations = listOf(
                SharedPreferencesMigration(applicationContext, "settings", setOf("split_tunnel_russia"))
            )
        ) { applicationContext.preferencesDataStoreFile("settings") }

        // Below Android 10 the stored dark theme setting decides the mode. runBlocking reads its
        // first value synchronously so the mode is set before any activity starts, and the flow
        // collected on appScope then follows later changes. From Android 10 on, the system setting
        // is followed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            runBlocking {
                AppCompatDelegate.setDefaultNightMode(
                    if (RootChecker.darkTheme.first()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
            RootChecker.darkTheme.onEach {
                AppCompatDelegate.setDefaultNightMode(
                    if (it) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
            }.launchIn(appScope)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        connectionWatcher = PeerConfig(NetworkState(applicationContext))
        // start is launched in the scope that scopeOf gives for the watcher, not in appScope.
        scopeOf(connectionWatcher).launch { connectionWatcher.start() }

        @Suppress("UNCHECKED_CAST")
        networkState = NetworkStateBinder(applicationContext, MultiLambda(2, this) as (NetworkType, NetworkType) -> Unit)

        // The backend is chosen on the IO dispatcher because it may start a root shell. The
        // property is set before the deferred completes, so anyone awaiting backendDeferred can
        // read backend without an uninitialized-property error. A failure reaches them as well.
        appScope.launch(Dispatchers.IO) {
            // A failure completes the deferred exceptionally, so awaiting callers get the error
            // instead of hanging, and is then rethrown for appScope's handler to log.
            val resolved = try { resolveBackend(this@Application) } catch (t: Throwable) { backendDeferred.completeExceptionally(t); throw t }
            backend = resolved
            backendDeferred.complete(resolved)
            // Then the network listener is bound, as app.vpn.service.initializeApplication does.
            networkState.bindNetwork()
        }
    }

    /**
     * Android calls onTerminate only in emulated processes, never on production devices, so this
     * cleanup cannot be relied on for a real shutdown.
     */
    override fun onTerminate() {
        RemoteLog.info("AmneziaWG/Application", "App terminating")
        RemoteLog.flush()
        if (!networkState.isBound) {
            Log.d("AmneziaWG/NetworkState", "Network listener not bound, nothing to unbind")
        } else {
            Log.d("AmneziaWG/NetworkState", "Unbind network listener")
            try {
                networkState.connectivityManager.unregisterNetworkCallback(networkState.networkCallback)
                Log.d("AmneziaWG/NetworkState", "Network listener unbound successfully")
            } catch (e: SecurityException) {
                Log.e("AmneziaWG/NetworkState", "SecurityException while unbinding network listener", e)
            } catch (e: IllegalArgumentException) {
                Log.w("AmneziaWG/NetworkState", "Callback was not registered", e)
            } catch (e: Exception) {
                Log.e("AmneziaWG/NetworkState", "Failed to unbind network listener", e)
            }
            // The state is reset even when unregistering threw, so isBound no longer claims a
            // registration after termination.
            networkState.isBound = false
            networkState.currentNetwork = null
            networkState.networkType = NetworkType.NONE
            networkState.connected = false
        }
        // Cancels every coroutine started in appScope, including the theme and backend-support
        // collectors. The throw cannot fire, because the scope is built with a SupervisorJob.
        appScope.coroutineContext[Job]?.cancel() ?: throw IllegalStateException("Scope cannot be cancelled because it does not have a job: $appScope")
        super.onTerminate()
    }

    companion object {
        private const val TAG = "AmneziaWG/Application"

        @JvmStatic
        var instanceRef: WeakReference<Application>? = null

        private var vpnPrepared = false

        @JvmStatic
        fun get(): Application = instanceRef!!.get()!!

        @JvmStatic
        suspend fun getBackend(): Backend = get().backendDeferred.await()

        fun getTunnelManager(): PeerConfig = get().tunnelManager

        @JvmStatic
        fun getDataStore(): DataStore<Preferences> = get().settingsStore

        @JvmStatic
        fun getNetworkTracker(): NetworkStateBinder = get().networkState

        /**
         * A plain static flag that starts false and changes only through setIsVpnPrepared.
         */
        @JvmStatic
        fun isVpnPrepared(): Boolean = vpnPrepared

        @JvmStatic
        fun setIsVpnPrepared(prepared: Boolean) {
            vpnPrepared = prepared
        }

        @JvmField
        val userAgent: String = String.format(
            Locale.ENGLISH,
            "AmneziaWG/%s (Android %d; %s; %s; %s %s; %s)",
            "1.3.24", Build.VERSION.SDK_INT,
            Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown ABI", Build.BOARD, Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT
        )

        suspend fun resolveBackend(application: Application): Backend {
            var resolved: Backend? = null
            // The kernel path is tried only when the stored kernel-module setting is true and the
            // module's directory under /sys/module exists.
            if (RootChecker.kernelModuleEnabled.first() && File("/sys/module/amneziawg").exists()) {
                try {
                    // A failure to start the root shell, or any exception while building the
                    // kernel backend, is caught below and leaves resolved null.
                    application.rootShell.start()
                    val kernelBackend = KernelBackend(application.applicationContext, application.rootShell, application.toolsInstaller)
                    // Seeded from the setting's current value, then kept in step with later
                    // changes for as long as appScope lives.
                    kernelBackend.supported = RootChecker.backendSupported.first()
                    try {
                        RootChecker.backendSupported.onEach { kernelBackend.supported = it }.launchIn(application.appScope)
                    } catch (e: Exception) {
                        // The kernel backend is used even if the setting cannot be observed.
                    }
                    resolved = kernelBackend
                } catch (e: Exception) {
                    // Falls back to the userspace backend below.
                }
            }
            // Reached when the kernel path was skipped or failed. Only this fallback path installs
            // the always-on callback on UserspaceBackend.
            if (resolved == null) {
                resolved = UserspaceBackend(application.applicationContext)
                UserspaceBackend.alwaysOnCallback = BackendCallback()
            }
            return resolved
        }
    }
}
