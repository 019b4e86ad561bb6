package app.remotelog;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one batch of up to 50 queued entries, trying each endpoint in list order.
 */
public final class LogFlushTask implements Runnable {
    @Override
    public final void run() {
        AtomicBoolean flushing = RemoteLog.flushing;
        try {
            ArrayList batch = new ArrayList();
            while (batch.size() < 50) {
                // Entries leave the queue here and are not put back if the send fails.
                LogEntry entry = (LogEntry) RemoteLog.pending.poll();
                if (entry == null) {
                    break;
                }
                batch.add(entry);
            }
            // With nothing queued, no request is built; finally still clears flushing.
            if (batch.isEmpty()) {
                return;
            }
            v5.x_2 companion = v5.z_2.a;
            String json = RemoteLog.gson.toJson(r4.t_2.F0(new q4.b_2("entries", batch)));
            d5.i.d(json, "toJson(...)");
            v5.y_2 body = a.a_2.n(json, RemoteLog.jsonType);
            List endpoints = RemoteLog.endpoints;
            v5.u_2 client = RemoteLog.clientForNetwork();
            Exception lastError = null;
            boolean sent = false;
            Iterator it = RemoteLog.endpoints.iterator();
            // Try each host in turn; only connection errors move on to the next one
            while (it.hasNext()) {
                String host = (String) it.next();
                try {
                    i6.a_2 requestBuilder = new i6.a_2(3);
                    requestBuilder.e(host);
                    requestBuilder.a("X-Client", "exampleapp-android/1.3.24");
                    requestBuilder.c("POST", body);
                    v5.w_2 request = new v5.w_2(requestBuilder);
                    client.getClass();
                    new z5.m_2(client, request).b().close();
                    sent = true;
                    break;
                } catch (Exception e) {
                    lastError = e;
                    // Any other error stops failover, so the same batch is not posted to further
                    // hosts.
                    if (!RemoteLog.isConnectionError(lastError)) {
                        break;
                    }
                    Log.w("PZ/RemoteLog", "flush host failover from " + host + ": " + e.getMessage());
                }
            }
            if (!sent && lastError != null) {
                Log.w("PZ/RemoteLog", "Flush failed across all hosts: " + lastError.getMessage());
            }
        } catch (Exception e) {
            Log.w("PZ/RemoteLog", "Flush failed: " + e.getMessage());
        } finally {
            // Cleared on every exit so that a later flush can start.
            flushing.set(false);
        }
    }
}
