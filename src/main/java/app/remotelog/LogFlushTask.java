/*
 * Drains up to 50 pending log entries from RemoteLog's queue and posts them as one JSON object
 * {"entries": [...]} to the configured endpoints in order. Failures are only logged. The shared
 * RemoteLog.flushing flag is cleared on every outcome, including the empty-queue return.
 */
package app.remotelog;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class LogFlushTask implements Runnable {
    @Override
    public final void run() {
        AtomicBoolean flushing = RemoteLog.flushing;
        try {
            ArrayList batch = new ArrayList();
            // Stops at 50 entries or when poll returns null on an empty queue; anything beyond 50
            // stays queued.
            while (batch.size() < 50) {
                LogEntry entry = (LogEntry) RemoteLog.pending.poll();
                if (entry == null) {
                    break;
                }
                batch.add(entry);
            }
            // An empty batch sends nothing; the finally block still resets the flag.
            if (batch.isEmpty()) {
                return;
            }
            String json = RemoteLog.gson.toJson(MapsKt.mapOf(new Pair("entries", batch)));
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            // The body is built once and reused for every endpoint attempt.
            RequestBody body = RequestBody.create(json, RemoteLog.jsonType);
            OkHttpClient client = RemoteLog.clientForNetwork();
            Exception lastError = null;
            boolean sent = false;
            Iterator it = RemoteLog.endpoints.iterator();
            // Try each host in turn; only connection errors move on to the next one
            while (it.hasNext()) {
                String host = (String) it.next();
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(host);
                    requestBuilder.header("X-Client", "exampleapp-android/1.3.24");
                    requestBuilder.method("POST", body);
                    Request request = requestBuilder.build();
                    // Any response counts as sent, whatever its status code; it is closed at once
                    // to release the connection.
                    client.newCall(request).execute().close();
                    sent = true;
                    break;
                } catch (Exception e) {
                    lastError = e;
                    if (!RemoteLog.isConnectionError(lastError)) {
                        break;
                    }
                    Log.w("PZ/RemoteLog", "flush host failover from " + host + ": " + e.getMessage());
                }
            }
            // Logged only when no host succeeded; an empty endpoint list leaves lastError null, so
            // nothing is logged.
            if (!sent && lastError != null) {
                Log.w("PZ/RemoteLog", "Flush failed across all hosts: " + lastError.getMessage());
            }
        } catch (Exception e) {
            Log.w("PZ/RemoteLog", "Flush failed: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return and caught exceptions, so the flag
            // never stays set after this task.
            flushing.set(false);
        }
    }
}
