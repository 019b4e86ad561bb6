package app.serverlist

import android.content.Context
import app.remotelog.RootChecker
import kotlinx.coroutines.flow.first

/** The split-tunnelling setting as the profile's switch shows it; connect sends the same setting. */
object SplitTunnelManager {
    fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = this

    /** The stored setting and the apps it names: none, the split is by route («ru-direct»), not by app. */
    suspend fun getState(): Pair<Boolean, List<String>> = RootChecker.ruDirectFlow().first() to emptyList()
}
