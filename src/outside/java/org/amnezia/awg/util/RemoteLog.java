/*
 * Writes each log call to Android's log and also queues it as an entry to be posted in JSON
 * batches to a list of collector URLs. The e, i and w methods all go through log, which starts
 * flush once the shared queue holds 20 or more entries. Flush runs on its own thread, and the
 * flushing flag allows only one such thread at a time. Each flush drains at most 50 entries and
 * gets a client from getClient, so traffic can leave through a non-VPN network. It tries the URLs
 * in order and moves on only for connection-level failures, as judged by isHostFailoverException.
 */
package org.amnezia.awg.util;

import android.net.Network;
import android.util.Log;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import kotlin.ResultKt;
import kotlin.text.StringsKt__StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

public final class RemoteLog {
    /**
     * Tried in list order; the second URL is used only after a connection-level failure on the
     * first.
     */
    public static final List<String> URLS = ResultKt.listOf(new String[]{"https://logs.example/api/app/log", "https://api.logs.example/api/app/log"});
    public static final MediaType JSON_TYPE = MediaType.Companion.get("application/json; charset=utf-8");
    public static final Gson gson = new Gson();
    /**
     * Filled by log on any caller thread and drained by the flush thread, so it has to be a
     * concurrent queue.
     */
    public static final ConcurrentLinkedQueue buffer = new ConcurrentLinkedQueue();
    /**
     * Set by compareAndSet in flush and cleared in the flush thread's finally block, so a failed
     * flush never blocks later ones.
     */
    public static final AtomicBoolean flushing = new AtomicBoolean(false);
    public static final OkHttpClient defaultClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        ResultKt.checkNotNullParameter(unit, "unit");
        // All three timeouts are 5 seconds, which bounds how long a stalled host can hold up a
        // flush before failover.
        builder.connectTimeout = Util.checkDuration(5L, unit);
        builder.writeTimeout = Util.checkDuration(5L, unit);
        builder.readTimeout = Util.checkDuration(5L, unit);

        defaultClient = new OkHttpClient(builder);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        ResultKt.checkNotNullParameter(tag, "tag");
        ResultKt.checkNotNullParameter(msg, "msg");
        RemoteLog.log("ERROR", tag, msg, throwable);
    }

    public static void i(String tag, String msg) {
        ResultKt.checkNotNullParameter(tag, "tag");
        ResultKt.checkNotNullParameter(msg, "msg");
        RemoteLog.log("INFO", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        ResultKt.checkNotNullParameter(tag, "tag");
        ResultKt.checkNotNullParameter(msg, "msg");
        RemoteLog.log("WARN", tag, msg, throwable);
    }

    /**
     * Levels other than the four known ones skip Android's log but are still queued and sent. The
     * size check runs after the add, so the 20th entry triggers a flush. Adds made while a flush
     * is running call flush again, which returns without starting a thread.
     */
    public static void log(String level, String tag, String msg, Throwable throwable) {
        switch (level) {
            case "ERROR" -> Log.e(tag, msg, throwable);
            case "DEBUG" -> Log.d(tag, msg, throwable);
            case "WARN" -> Log.w(tag, msg, throwable);
            case "INFO" -> Log.i(tag, msg, throwable);
            default -> {
            }
        }
        var timestamp = Instant.now().toString();
        ResultKt.checkNotNullExpressionValue(timestamp, "toString(...)");
        String stacktrace;
        // Entries without a throwable keep a null stacktrace, which Gson leaves out of the JSON by
        // default.
        if (throwable != null) {
            stacktrace = Log.getStackTraceString(throwable);
        } else {
            stacktrace = null;
        }
        buffer.add(new Entry(timestamp, level, tag, msg, stacktrace));
        if (buffer.size() >= 20) {
            flush();
        }
    }

    public static void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        // Only the caller that flips the flag from false to true starts a thread. Other callers
        // return at once, and their entries wait in the queue.
        if (flushing.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    List entries = new ArrayList();
                    // Caps one request at 50 entries. For example, with 70 queued, 20 stay behind,
                    // and the next log call finds 21 and flushes again.
                    while (entries.size() < 50) {
                        Entry entry = (Entry) buffer.poll();
                        if (entry == null) {
                            break;
                        }
                        entries.add(entry);
                    }
                    // A previous flush thread may have emptied the queue between the isEmpty check
                    // and this drain.
                    if (entries.isEmpty()) {
                        return;
                    }
                    // The body is a single object whose entries array holds each entry's public
                    // fields.
                    String body = gson.toJson(Collections.singletonMap("entries", entries));
                    ResultKt.checkNotNullExpressionValue(body, "toJson(...)");
                    RequestBody requestBody = RequestBody.Companion.create(body, JSON_TYPE);
                    OkHttpClient client = getClient();
                    boolean delivered = false;
                    Exception lastError = null;
                    // Tries each host in turn; only connection-level failures move on to the next host.
                    for (String url : URLS) {
                        try {
                            Request.Builder builder2 = new Request.Builder();
                            builder2.url(url);
                            builder2.header("X-Client", "example-android/1.1.1");
                            builder2.method("POST", requestBody);
                            Request request = builder2.build();
                            // The status is never read, so any HTTP reply, even an error status,
                            // counts as delivered and ends the loop.
                            client.newCall(request).execute().close();
                            delivered = true;
                            break;
                        } catch (Exception e) {
                            lastError = e;
                            // Any other failure ends the loop with delivered still false, so the
                            // summary warning below is logged.
                            if (isHostFailoverException(e)) {
                                Log.w("PZ/RemoteLog", "flush host failover from " + url + ": " + e.getMessage());
                            } else {
                                break;
                            }
                        }
                    }
                    if (!delivered && lastError != null) {
                        Log.w("PZ/RemoteLog", "Flush failed across all hosts: " + lastError.getMessage());
                    }
                } catch (Exception e) {
                    Log.w("PZ/RemoteLog", "Flush failed: " + e.getMessage());
                } finally {
                    // Clears the flag even after an exception, so a later call can start a new
                    // flush thread.
                    flushing.set(false);
                }
            }).start();
        }
    }

    // Binds sockets and DNS to the current non-VPN network when one is known.
    public static OkHttpClient getClient() {
        // Read on each call, so a network change takes effect at the next flush.
        Network network = NonVpnNetwork.current;
        if (network == null) {
            return defaultClient;
        }
        OkHttpClient.Builder builder = defaultClient.newBuilder();
        SocketFactory socketFactory = network.getSocketFactory();
        ResultKt.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
        builder.socketFactory(socketFactory);
        NetworkDns bypassDns = new NetworkDns(network);
        // NetworkDns does not override equals, so a fresh instance never equals the builder's
        // resolver. The route cache is therefore dropped on every call.
        if (!ResultKt.areEqual(bypassDns, builder.dns)) {
            builder.routeDatabase = null;
        }
        builder.dns = bypassDns;
        return new OkHttpClient(builder);
    }

    public static boolean isHostFailoverException(Exception e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return true;
        }
        // A timeout counts only if its message names the connect phase. For example, "failed to
        // connect to host" returns true, while "Read timed out" returns false and stops failover,
        // since that host was reached.
        if (e instanceof SocketTimeoutException) {
            String msg = e.getMessage();
            return msg != null && (StringsKt__StringsKt.contains(msg, "Connect", true) || StringsKt__StringsKt.contains(msg, "failed to connect", true));
        }
        return false;
    }

    public static final class Entry {
        public final String timestamp;
        public final String level;
        public final String tag;
        public final String message;
        public final String stacktrace;
        public final String version;

        public Entry(String timestamp, String level, String tag, String message, String stacktrace) {
            ResultKt.checkNotNullParameter(tag, "tag");
            ResultKt.checkNotNullParameter(message, "message");
            this.timestamp = timestamp;
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.stacktrace = stacktrace;
            this.version = "1.1.1";
        }

        @Override
        public int hashCode() {
            // Chains the fields by multiplying by 31 in declaration order, with a null stacktrace
            // counted as 0, which matches the null-safe comparison in equals.
            int result = timestamp.hashCode();
            int result2 = result * 31;
            int result3 = (((result2 + level.hashCode()) * 31) + tag.hashCode()) * 31;
            int result4 = (result3 + message.hashCode()) * 31;
            String stacktrace = this.stacktrace;
            return ((result4 + (stacktrace == null ? 0 : stacktrace.hashCode())) * 31) + version.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) obj;
            if (!ResultKt.areEqual(timestamp, other.timestamp)) {
                return false;
            }
            if (!ResultKt.areEqual(level, other.level)) {
                return false;
            }
            if (!ResultKt.areEqual(tag, other.tag)) {
                return false;
            }
            if (!ResultKt.areEqual(message, other.message)) {
                return false;
            }
            if (!ResultKt.areEqual(stacktrace, other.stacktrace)) {
                return false;
            }
            return ResultKt.areEqual(version, other.version);
        }

        @Override
        public String toString() {
            return "Entry(timestamp=" + timestamp + ", level=" + level + ", tag=" + tag + ", message=" + message + ", stacktrace=" + stacktrace + ", version=" + version + ")";
        }
    }
}
