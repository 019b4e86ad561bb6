package app.vpn.startup

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Handler helpers for the main thread.
 */
object MainThreadHandlers {

    @Volatile
    private var choreographer: Choreographer? = null

    /** Dispatcher on an async main-thread Handler, or null if it could not be created. */
    private val mainDispatcher: HandlerDispatcher? = runCatching {
        // Any failure while building the handler leaves this null instead of failing object
        // initialization.
        createHandler(Looper.getMainLooper()).asCoroutineDispatcher()
    }.getOrNull()

    /**
     * Creates an async Handler for the given Looper.
     * Uses `Handler.createAsync` on API 28+ and reflection fallback for older API.
     */
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Passing true to the three-argument constructor makes the handler async; without that
        // constructor it falls back to a plain synchronous Handler.
        return try {
            val ctor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
            ctor.newInstance(looper, null, true) as Handler
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
