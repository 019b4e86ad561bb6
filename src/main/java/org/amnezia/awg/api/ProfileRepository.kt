package org.amnezia.awg.api

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Глобальный репозиторий профиля.
 * Кеширует профиль и публикует его во flow.
 */
object ProfileRepository {

    /**
     * A fetched profile is reused for up to 30 seconds before refetching.
     */
    private const val CACHE_TTL_MS = 30_000L  // 30 сек

    @Volatile private var cached: ProfileResponse? = null
    @Volatile private var cachedAt: Long           = 0L
    private val mutex = Mutex()

    /**
     * With replay = 1, new collectors immediately receive the last published profile.
     */
    private val _flow = MutableSharedFlow<ProfileResponse>(replay = 1)
    val flow: SharedFlow<ProfileResponse> = _flow.asSharedFlow()

    /**
     * Получить профиль (с кешированием).
     * forceRefresh = true — игнорировать кеш.
     */
    suspend fun get(context: Context, forceRefresh: Boolean = false): ProfileResponse {
        val now = System.currentTimeMillis()
        val current = cached
        if (!forceRefresh && current != null && now - cachedAt < CACHE_TTL_MS) {
            return current
        }
        // The check is repeated under the lock, so callers that arrive together trigger one fetch.
        mutex.withLock {
            // Повторная проверка после получения мьютекса
            val locked = cached
            if (!forceRefresh && locked != null && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) {
                return locked
            }
            // If this throws, the cache and flow stay unchanged and the lock is released.
            val profile = ApiClient.getProfile(context)
            cached   = profile
            cachedAt = System.currentTimeMillis()
            _flow.tryEmit(profile)
            return profile
        }
    }

    /** The profile for screens that show «unknown» when it cannot be had: null on any failure. */
    suspend fun getProfile(context: Context): ProfileResponse? = try { get(context) } catch (e: Exception) { null }

    /**
     * Инвалидировать кеш.
     */
    fun invalidate() {
        // The flow keeps its last value; only the next get refetches.
        cached   = null
        cachedAt = 0
    }
}
