/*
 * Buffers app log lines in memory, mirrors each one to Logcat, and hands them to a single
 * background thread for upload over HTTPS. Every level helper funnels into log(), which keeps the
 * shared pending queue at MAX_PENDING by evicting the oldest entries, records a timestamped
 * LogEntry and calls flush() once 20 are queued. The flushing flag, set by flush() with
 * compareAndSet, stops flush() from submitting another task while it is set. Uploads can use the
 * pinned shared OkHttpClient or a per-network copy from clientForNetwork(), and
 * isConnectionError() separates network failures from other exceptions.
 */
package app.remotelog;

import android.net.Network;
import android.util.Log;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.amnezia.awg.util.NetworkDns;

public final class RemoteLog {

   // Certificate pins are registered for both log hosts.
   private static final String PIN_HOST = "service.example";

   // Cap of the pending-log buffer. On overflow the oldest entries are dropped.
   private static final int MAX_PENDING = 200;

   /**
    * Each host in this list has the same three pins registered in the static block.
    */
   // The system property pz.hosts (comma-separated base URLs) points the log at other hosts.
   public static final List endpoints = System.getProperty("pz.hosts") == null ? CollectionsKt.listOf(new String[]{"https://service.example/api/app/log",
         "https://api.service.example/api/app/log"}) : Arrays.stream(System.getProperty("pz.hosts").split(",")).map(host -> host.trim() + "/api/app/log").collect(Collectors.toList());

   public static final MediaType jsonType;
   public static final Gson gson;

   /**
    * Set by a successful compareAndSet in flush() and held until cleared again; flush() submits
    * nothing while it is true.
    */
   public static final AtomicBoolean flushing;
   public static final AtomicInteger droppedCount;

   // Single-thread executor so flushes never run concurrently.
   public static final ExecutorService executor;

   public static final OkHttpClient client;

   /**
    * Shared buffer of entries awaiting upload; the queue itself is unbounded, so the MAX_PENDING
    * cap rests on log() evicting before each add.
    */
   public static final ConcurrentLinkedQueue<LogEntry> pending;

   static {
      jsonType = MediaType.get("application/json; charset=utf-8");
      gson = new Gson();
      flushing = new AtomicBoolean(false);
      droppedCount = new AtomicInteger(0);
      executor = Executors.newSingleThreadExecutor(new RemoteLogThreadFactory());

      // Every pin is added for each host; OkHttp accepts a connection to a pinned host when any
      // one of that host's pins matches the certificate chain.
      CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
      pinnerBuilder.add(PIN_HOST, "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=");
      pinnerBuilder.add(PIN_HOST, "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=");
      pinnerBuilder.add(PIN_HOST, "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=");
      pinnerBuilder.add("api.service.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=");
      pinnerBuilder.add("api.service.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=");
      pinnerBuilder.add("api.service.example", "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=");
      CertificatePinner pinner = pinnerBuilder.build();

      // 5 second timeouts and the certificate pinner.
      OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
      clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
      clientBuilder.readTimeout(5L, TimeUnit.SECONDS);
      clientBuilder.writeTimeout(5L, TimeUnit.SECONDS);
      clientBuilder.certificatePinner(pinner);
      client = clientBuilder.build();

      pending = new ConcurrentLinkedQueue<>();
   }

   // If submission fails (executor already shut down), flip the flag back so the next caller
   // isn't stuck; on success the flush task owns the flag.
   public static void flush() {
      // Returns early when nothing is queued or another caller already holds the flag, so repeated
      // calls while a flush is outstanding submit nothing.
      if (pending.isEmpty() || !flushing.compareAndSet(false, true)) return;
      try {
         executor.execute(new LogFlushTask());
      } catch (RejectedExecutionException e) {
         flushing.set(false);
         Log.w("App/RemoteLog", "flush rejected by executor: " + e.getMessage());
      }
   }

   public static void info(String tag, String msg) {
      log("INFO", tag, msg, null);
   }

   public static void error(String tag, String msg, Throwable throwable) {
      log("ERROR", tag, msg, throwable);
   }

   public static void warn(String tag, String msg, Throwable throwable) {
      log("WARN", tag, msg, throwable);
   }

   public static void warn(String tag, String msg) {
      warn(tag, msg, null);
   }

   public static void error(String tag, String msg) {
      error(tag, msg, null);
   }

   /**
    * Single-letter aliases forward to the named level methods with the same behavior.
    */
   public static void i(String tag, String msg) {
      info(tag, msg);
   }

   public static void w(String tag, String msg) {
      warn(tag, msg, null);
   }

   public static void w(String tag, String msg, Throwable throwable) {
      warn(tag, msg, throwable);
   }

   public static void e(String tag, String msg, Throwable throwable) {
      error(tag, msg, throwable);
   }

   public static void warnWithoutCause(String tag, String msg) {
      warn(tag, msg, null);
   }

   /**
    * A level other than DEBUG, INFO, WARN or ERROR skips Logcat but is still queued for upload
    * under that level string.
    */
   public static void log(String level, String tag, String msg, Throwable throwable) {
      // Mirror to Logcat.
      switch (level) {
         case "DEBUG":
            Log.d(tag, msg, throwable);
            break;
         case "INFO":
            Log.i(tag, msg, throwable);
            break;
         case "WARN":
            Log.w(tag, msg, throwable);
            break;
         case "ERROR":
            Log.e(tag, msg, throwable);
            break;
         default:
            break;
      }
      // Enforce the cap before pushing by dropping the oldest entries.
      while (pending.size() >= MAX_PENDING && pending.poll() != null) {
         // Example: with 200 queued, one poll drops the oldest to leave 199, the loop stops, and
         // the add below brings the size back to 200.
         int dropped = droppedCount.incrementAndGet();
         // Only every 50th eviction (50, 100, 150, ...) is reported, so a sustained overflow does
         // not flood Logcat.
         if (dropped % 50 == 0) {
            Log.w("App/RemoteLog", "Dropped " + dropped + " log entries due to backpressure (buffer cap=" + MAX_PENDING + ")");
         }
      }
      // Instant.toString() gives the time as ISO-8601 text in UTC.
      String timestamp = Instant.now().toString();
      String stackTrace = throwable != null ? Log.getStackTraceString(throwable) : null;
      LogEntry entry = new LogEntry(timestamp, level, tag, msg, stackTrace);
      pending.add(entry);
      // Flush once 20 entries are pending.
      if (pending.size() >= 20) {
         // Each log call made while 20 or more are pending calls flush again, but compareAndSet
         // makes these calls return at once while a flush is outstanding.
         flush();
      }
   }

   // Returns the shared client, or a copy bound to the current network when one is set.
   public static OkHttpClient clientForNetwork() {
      Network override = NonVpnNetworkState.network;
      if (override == null) {
         return client;
      }
      // newBuilder() keeps the pinner and timeouts of the shared client, so the copy differs only
      // in its socket factory and DNS.
      OkHttpClient.Builder builder = client.newBuilder();
      // Sockets from this factory are bound to the override network, and NetworkDns is given the
      // same network for name lookups.
      SocketFactory socketFactory = override.getSocketFactory();
      builder.socketFactory(socketFactory);
      builder.dns(new NetworkDns(override));
      return builder.build();
   }

   public static boolean isConnectionError(Exception e) {
      if (e instanceof UnknownHostException) return true;
      if (e instanceof ConnectException) return true;
      if (e instanceof NoRouteToHostException) return true;
      // A timeout counts only if its message mentions connecting, ignoring case; for example
      // "failed to connect to host" returns true, while a read timeout with message "timeout" or a
      // null message returns false.
      if (e instanceof SocketTimeoutException) {
         String message = e.getMessage();
         return message != null
               && (StringsKt.contains(message, "Connect", true) || StringsKt.contains(message, "failed to connect", true));
      }
      return false;
   }
}
