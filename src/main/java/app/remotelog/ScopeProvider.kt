package app.remotelog

import kotlinx.coroutines.CoroutineScope

/** The app-wide scope, for work that outlives the screen or object that starts it. */
fun scopeOf(owner: Any): CoroutineScope = TunnelUtils.appScopeOf(owner)

object ScopeProvider {
    fun scopeOf(owner: Any): CoroutineScope = TunnelUtils.appScopeOf(owner)
}
