/*
 * Sends JSON requests to the service API over OkHttp, routing them through the non-VPN network
 * held in NonVpnNetworkState when one exists. Each public call goes through execute or
 * executeNoBody. These wait briefly for that network, build the request with buildRequest, take a
 * client from getClient and decode the reply with Gson. The hosts in BASE_URLS are tried in turn:
 * a reachability failure moves the shared stickyHostIdx to the next host for 60 seconds via
 * pinHost, and currentBase drops back to the first host once that window ends. HTTP error replies
 * become ApiException and never switch hosts.
 */
package org.amnezia.awg.api

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.CertificatePinner
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.remotelog.ActiveNetworkFetcher
import app.remotelog.NonVpnNetworkState
import app.remotelog.RootChecker

/**
 * OkHttp клиент для API сервиса.
 * Основан на network-bound socketFactory.
 */
object ApiClient {

    private const val TAG = "PZ/Api"

    // Основной и резервный хосты: при недоступности текущего — failover на следующий.
    // The JVM property pz.hosts (comma-separated base URLs) points the client at other hosts.
    private val BASE_URLS = System.getProperty("pz.hosts")?.split(",") ?: listOf(
        "https://service.example",
        "https://api.service.example",
    )
    /**
     * How long a switched-to host stays in use before currentBase returns to index 0.
     */
    private const val FAILOVER_TTL_MS = 60_000L
    /**
     * Wall-clock moment set by pinHost; read only by currentBase, and only while stickyHostIdx is
     * non-zero.
     */
    @Volatile private var stickyExpiresAt: Long = 0L
    /**
     * Index into BASE_URLS shared by all requests; written under the object lock by currentBase
     * and pinHost, and read without it when execute and executeNoBody pick the next host.
     */
    @Volatile internal var stickyHostIdx: Int = 0

    /**
     * Текущий базовый URL по stickyHostIdx; по истечении TTL возвращается к основному.
     */
    @Synchronized
    fun currentBase(): String {
        // Example: pinned to index 1 at time t, the expiry is t+60000, so a call at t+60001 resets
        // the index to 0; index 0 itself never expires.
        if (stickyHostIdx != 0 && System.currentTimeMillis() > stickyExpiresAt) {
            // Expired — следующий запрос попробует primary заново.
            stickyHostIdx = 0
        }
        return BASE_URLS[stickyHostIdx]
    }

    /**
     * Content type attached to every body built from JSON in buildRequest.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()

    // SHA-256 SPKI pins для обоих хостов.
    private val pinner = CertificatePinner.Builder()
        .add("service.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
        .add("service.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
        .add("service.example", "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=")
        .add("api.service.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
        .add("api.service.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
        .add("api.service.example", "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=")
        .build()

    /**
     * Base for every call: getClient derives network-bound clients from it, so the pinner and
     * timeouts stay the same. The 6 s call timeout bounds the whole exchange, connect phase
     * included.
     */
    private val defaultClient = OkHttpClient.Builder()
        .callTimeout(6, TimeUnit.SECONDS)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .certificatePinner(pinner)
        .build()

    /**
     * Строит OkHttpClient, привязанный к сети `NonVpnNetworkState.network`.
     * Копирует настройки (pinner, таймауты) из default.
     *
     * socketFactory + явный DNS через эту сеть идут в обход VPN interface.
     */
    internal fun getClient(): OkHttpClient {
        // With no non-VPN network the default client is returned as is, and its sockets follow the
        // system's default routing.
        val boundNetwork = NonVpnNetworkState.network
            ?: return run {
                Log.w(TAG, "NonVpnNetwork.current is null — request will use default (possibly VPN-bound) client")
                defaultClient
            }
        // newBuilder keeps the default client's connection pool and dispatcher, so building a
        // client per request does not create a new pool each time.
        return defaultClient.newBuilder()
            .socketFactory(boundNetwork.socketFactory)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return try {
                        // Resolves names through the bound network, so the lookup takes the same
                        // path as the sockets.
                        boundNetwork.getAllByName(hostname).toList()
                    } catch (e: Exception) {
                        // Any failure, not only an unknown host, falls back to the system
                        // resolver, whose route is not tied to boundNetwork.
                        Log.w(TAG, "Network-bound DNS failed for $hostname, falling back", e)
                        Dns.SYSTEM.lookup(hostname)
                    }
                }
            })
            .build()
    }

    /**
     * Carries the HTTP status and the server's error text, or "HTTP <code>" when the body gives
     * none; execute rethrows it without trying another host.
     */
    class ApiException(
        val code: Int,
        val errorMessage: String,
    ) : Exception("HTTP $code: $errorMessage")

    // ── Core request builder ─────────────────────────────────────────────────

    internal fun buildRequest(
        context: Context,
        method: String,
        path: String,
        body: Any?,
        base: String,
    ): Request {
        /**
         * The token is read on each build, so each attempt uses whatever token is stored at that
         * moment; with none, the request goes out without Authorization.
         */
        val tm = TokenManager.getInstance(context)
        val token = tm.getToken()

        return Request.Builder().url("$base/$path").apply {
            addHeader("X-Client", "vpnclient-android/1.3.24")
            if (token != null) {
                addHeader("Authorization", "Bearer $token")
            }
            // POST always gets a body, an empty JSON one when body is null, because OkHttp rejects
            // POST without a body; any method string not listed sets nothing and keeps the
            // builder's GET default.
            when (method) {
                "GET" -> method("GET", null)
                "POST" -> method("POST", (body?.let { gson.toJson(it).toRequestBody(JSON) } ?: "".toRequestBody(JSON)))
                "DELETE" -> {
                    // DELETE with no payload gets an empty body with no content type.
                    if (body != null) method("DELETE", gson.toJson(body).toRequestBody(JSON))
                    else method("DELETE", ByteArray(0).toRequestBody())
                }
            }
        }.build()
    }

    /**
     * Returns the decoded body of the first 2xx reply, making at most BASE_URLS.size attempts.
     */
    private suspend fun <T> execute(
        context: Context,
        method: String,
        path: String,
        body: Any?,
        typeToken: TypeToken<T>,
    ): T = withContext(Dispatchers.IO) {
        // Ждём non-VPN сеть не дольше 5 с.
        if (NonVpnNetworkState.network == null) {
            // The wait's result is discarded: getClient reads NonVpnNetworkState.network again
            // when the call is made. If the 5 s run out with no network, the request goes out on
            // the default client.
            NonVpnNetworkState.network ?: withTimeoutOrNull(5_000L) {
                ActiveNetworkFetcher.fetch()
            }
        }
        // Keeps the latest reachability failure for the final throw once every host has been
        // tried.
        var lastEx: Throwable? = null
        val n = BASE_URLS.size
        for (i in 0 until n) {
            // Read on every pass, since a failover on the previous pass or in another request may
            // have moved stickyHostIdx.
            val base = currentBase()
            try {
                val req = buildRequest(context, method, path, body, base)
                Log.d(TAG, "$method $path net=${NonVpnNetworkState.network} base=$base")
                val resp = getClient().newCall(req).execute()
                // string() reads the body fully and closes it, so the response needs no separate
                // close.
                val bodyStr = resp.body?.string()
                if (resp.isSuccessful) {
                    return@withContext gson.fromJson<T>(bodyStr, typeToken.type)
                }
                val errMsg = try {
                    // Error text comes from the error field of an ApiError JSON body; an empty or
                    // unparseable body falls back to "HTTP <code>".
                    gson.fromJson(bodyStr, ApiError::class.java)?.error
                } catch (_: Exception) { null }
                // ApiException НЕ триггерит failover.
                throw ApiException(resp.code, errMsg ?: "HTTP ${resp.code}")
            } catch (e: ApiException) {
                // Caught first so the general handler below never treats an HTTP error as a
                // reachability failure.
                throw e
            } catch (e: Exception) {
                lastEx = e
                if (isHostFailoverException(e)) {
                    // Trace with two hosts: a connect failure on index 0 pins 1 and retries; a
                    // second failure on 1 pins 0 and the loop ends, throwing that last exception.
                    // With one host, next equals the current index and the error is thrown at
                    // once.
                    val next = (stickyHostIdx + 1) % BASE_URLS.size
                    if (next != stickyHostIdx) {
                        Log.w(TAG, "host failover ${BASE_URLS[stickyHostIdx]} → ${BASE_URLS[next]}: ${e.message}")
                        pinHost(next)
                        continue
                    }
                }
                // TLS, pinning, read-timeout and all other errors end the call on the current
                // host.
                throw e
            }
        }
        // Все хосты перебраны без успешного ответа.
        throw lastEx ?: RuntimeException("ApiClient: all hosts exhausted")
    }

    /**
     * Host-failover only for reachability failures — NOT authentication/TLS failures.
     *
     * Triggers failover (return true): UnknownHostException, ConnectException,
     * NoRouteToHostException, SocketTimeoutException при connect phase.
     *
     * Does NOT trigger failover for any other exception (e.g. SSLPeerUnverifiedException,
     * SSLHandshakeException).
     */
    internal fun isHostFailoverException(e: Throwable): Boolean = when (e) {
        is UnknownHostException -> true
        is ConnectException -> true
        is NoRouteToHostException -> true
        is SocketTimeoutException -> {
            // Только connect-phase timeout — read timeout уже после connect, не failover.
            val msg = e.message ?: ""
            // Decided by the message text, so a connect timeout whose message lacks "connect" is
            // handled like a read timeout and not failed over.
            msg.contains("Connect", ignoreCase = true) || msg.contains("failed to connect", ignoreCase = true)
        }
        else -> false
    }

    /**
     * Locked together with currentBase so the index and its expiry change as a pair.
     */
    @Synchronized
    internal fun pinHost(idx: Int) {
        stickyHostIdx = idx
        stickyExpiresAt = System.currentTimeMillis() + FAILOVER_TTL_MS
    }

    /**
     * Same host loop as execute, for calls whose successful reply carries nothing to decode; it
     * returns Unit.
     */
    private suspend fun executeNoBody(
        context: Context,
        method: String,
        path: String,
        body: Any?,
    ) = withContext(Dispatchers.IO) {
        // Ждём non-VPN сеть не дольше 5 с.
        if (NonVpnNetworkState.network == null) {
            NonVpnNetworkState.network ?: withTimeoutOrNull(5_000L) {
                ActiveNetworkFetcher.fetch()
            }
        }
        var lastEx: Throwable? = null
        val n = BASE_URLS.size
        for (i in 0 until n) {
            val base = currentBase()
            try {
                val req = buildRequest(context, method, path, body, base)
                Log.d(TAG, "$method $path net=${NonVpnNetworkState.network} base=$base")
                val resp = getClient().newCall(req).execute()
                // A successful response returns at once and its body is never parsed, only closed.
                if (resp.isSuccessful) return@withContext resp.close()
                val bodyStr = resp.body?.string()
                val errMsg = try {
                    gson.fromJson(bodyStr, ApiError::class.java)?.error
                } catch (_: Exception) { null }
                throw ApiException(resp.code, errMsg ?: "HTTP ${resp.code}")
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                lastEx = e
                if (isHostFailoverException(e)) {
                    // Like execute, the next index is derived from the shared stickyHostIdx rather
                    // than from the base used on this pass.
                    val next = (stickyHostIdx + 1) % BASE_URLS.size
                    if (next != stickyHostIdx) {
                        Log.w(TAG, "host failover ${BASE_URLS[stickyHostIdx]} → ${BASE_URLS[next]}: ${e.message}")
                        pinHost(next)
                        continue
                    }
                }
                throw e
            }
        }
        throw lastEx ?: RuntimeException("ApiClient: all hosts exhausted")
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    suspend fun register(context: Context, req: RegisterRequest): RegisterResponse =
        execute(context, "POST", "api/auth/register", req,
            object : TypeToken<RegisterResponse>() {})

    /**
     * Sends the credentials as JSON and returns the decoded reply; nothing here stores the token
     * it may contain.
     */
    suspend fun login(context: Context, req: LoginRequest): LoginResponse =
        execute(context, "POST", "api/auth/login", req,
            object : TypeToken<LoginResponse>() {})

    /**
     * Sends an empty JSON body; authorization rests on the token TokenManager holds when the
     * request is built.
     */
    suspend fun refresh(context: Context): RefreshResponse =
        execute(context, "POST", "api/auth/refresh", null,
            object : TypeToken<RefreshResponse>() {})

    // ── Profile ──────────────────────────────────────────────────────────────

    suspend fun getProfile(context: Context): ProfileResponse =
        execute(context, "GET", "api/user/profile", null,
            object : TypeToken<ProfileResponse>() {})

    suspend fun checkoutInit(context: Context): CheckoutInit =
        execute(context, "POST", "api/user/checkout-init", null,
            object : TypeToken<CheckoutInit>() {})

    // ── Servers ──────────────────────────────────────────────────────────────

    suspend fun getServers(context: Context): List<ServerInfo> =
        execute(context, "GET", "api/user/servers", null,
            object : TypeToken<List<ServerInfo>>() {})

    // ── Invites ──────────────────────────────────────────────────────────────

    suspend fun getInvites(context: Context): List<InviteInfo> =
        execute(context, "GET", "api/user/invites", null,
            object : TypeToken<List<InviteInfo>>() {})

    suspend fun createInvite(context: Context, req: CreateInviteRequest): InviteInfo =
        execute(context, "POST", "api/user/invite", req,
            object : TypeToken<InviteInfo>() {})

    // ── Connect / Disconnect ─────────────────────────────────────────────────

    /**
     * Отправляет профиль, device_id и имя устройства.
     */
    suspend fun connect(context: Context, serverId: Int): ConnectResponse =
        execute(
            context, "POST", "api/user/connect/$serverId",
            ConnectRequest(
                splitMode = RootChecker.ruDirectFlow().first().let {
                    // The first value of ruDirectFlow decides the mode: true sends "ru-direct" and
                    // false sends "full"; first suspends until the flow emits.
                    if (it) "ru-direct" else "full"
                },
                deviceId = RootChecker.deviceId(),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(128),
            ),
            object : TypeToken<ConnectResponse>() {})

    /**
     * Отправляет device_id в query-параметре.
     */
    suspend fun disconnect(context: Context, serverId: Int) {
        val did = RootChecker.deviceId()
        // URLEncoder uses form encoding, so a space becomes "+" and reserved characters are
        // percent-encoded before they enter the query string.
        val path = "api/user/disconnect/$serverId?device_id=${URLEncoder.encode(did, "UTF-8")}"
        // The reply body is ignored, but a non-2xx status still throws ApiException.
        executeNoBody(context, "DELETE", path, null)
    }

    // ── App ──────────────────────────────────────────────────────────────────

    suspend fun getLatestVersion(context: Context): VersionInfo =
        execute(context, "GET", "api/app/android/latest", null,
            object : TypeToken<VersionInfo>() {})
}
