/*
 * Handles a dialog button click in one of two ways chosen by kind, with payload cast to match.
 * Kind 0 treats payload as a ServerListFragment and asks the system to exempt this app from
 * battery optimization, falling back to the general settings list. Any other kind treats payload
 * as VersionInfo: it needs a URL and a well-formed SHA-256, checks install permission, deletes old
 * update APKs, enqueues the download, registers a DownloadCompleteReceiver and launches a
 * DownloadWatchdog, which share the download ID and one AtomicBoolean.
 */
package app.serverlist

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.remotelog.DownloadCompleteReceiver
import app.remotelog.DownloadWatchdog
import app.remotelog.RemoteLog
import app.remotelog.ScopeProvider
import app.remotelog.UpdateChecker
import kotlinx.coroutines.launch
import org.amnezia.awg.api.VersionInfo
import ru.podzamkom.android.R
import java.util.concurrent.atomic.AtomicBoolean

class UpdateDialogListener(
    val payload: Any,
    val context: Context,
    val kind: Int,
) : DialogInterface.OnClickListener {
    /**
     * Neither d nor btn is read; if payload does not match kind, the cast throws
     * ClassCastException.
     */
    override fun onClick(d: DialogInterface, btn: Int) {
        when (kind) {
            0 -> {
                val f = payload as ServerListFragment
                try {
                    // The package URI targets this app, so the system asks about exempting it
                    // alone.
                    f.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                } catch (e: Exception) {
                    RemoteLog.warn(f.logTag, "battery-opt request intent failed", e)
                    // If the general list also cannot be opened, the failure is dropped.
                    try { f.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {}
                }
            }
            else -> {
                val info = payload as VersionInfo
                val url = info.url
                val sha256 = info.sha256
                // A null or blank URL does nothing at all, with no message.
                if (!url.isNullOrBlank()) {
                    // The download is refused unless the hash matches UpdateChecker.SHA256_HEX_PATTERN,
                    // because the receiver needs it to check the downloaded file.
                    if (!sha256.isNullOrBlank() && UpdateChecker.SHA256_HEX_PATTERN.matches(sha256)) {
                        // From Android 8.0 installing an APK needs the user's per-app permission;
                        // without it the user is sent to settings and no download starts, so the
                        // update must be tapped again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                            RemoteLog.info("PZ/UpdateChecker", "REQUEST_INSTALL_PACKAGES not granted; redirecting to settings")
                            Toast.makeText(context, R.string.update_grant_install_permission, Toast.LENGTH_LONG).show()
                            try {
                                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is
                                // not an Activity.
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (e: Throwable) {
                                Log.e("PZ/UpdateChecker", "failed to open install-source settings", e)
                                try {
                                    // Fallback when the per-app screen cannot be opened; errors
                                    // here are ignored.
                                    context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                } catch (_: Throwable) {}
                            }
                        } else {
                            // The timestamp makes each name unique, for example
                            // vpnapp-update-123.apk.
                            val fileName = "vpnapp-update-" + System.currentTimeMillis() + ".apk"
                            val appContext = context.applicationContext
                            // getExternalFilesDir returns null when external storage is
                            // unavailable, so cacheDir is used for the directory passed to the
                            // receiver.
                            val dir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: appContext.cacheDir
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            // remove APKs left over from earlier update downloads
                            val files = dir.listFiles()
                            if (files != null) {
                                // Cleanup runs before enqueue, so the new file is never deleted;
                                // the prefix match is case-sensitive.
                                files.filter { it.name.startsWith("vpnapp-update", false) && it.name.endsWith(".apk") }
                                    .forEach {
                                        try {
                                            // A file that cannot be deleted is left and the rest
                                            // still proceed.
                                            it.delete()
                                        } catch (_: Exception) {}
                                    }
                            }
                            // The notification stays visible after the download finishes.
                            val request = DownloadManager.Request(Uri.parse(url))
                                .setTitle(context.getString(R.string.app_name))
                                .setDescription(context.getString(R.string.loading))
                                .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            // The returned ID lets the receiver and watchdog pick out this
                            // download.
                            val downloadId = manager.enqueue(request)
                            // done starts false and is passed to both the receiver and the
                            // watchdog, the one flag they share for this download.
                            val done = AtomicBoolean(false)
                            val receiver = DownloadCompleteReceiver(downloadId, done, appContext, dir, fileName, sha256)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // The completion broadcast comes from the system download provider.
                                ContextCompat.registerReceiver(appContext, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
                            } else {
                                // Before Android 13 no export flag is passed.
                                appContext.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                            }
                            // The watchdog runs in the scope ScopeProvider gives for
                            // UpdateChecker, not in one tied to the dialog.
                            ScopeProvider.scopeOf(UpdateChecker).launch(
                                block = { DownloadWatchdog(done, appContext, receiver, downloadId, manager).run() }
                            )
                        }
                    } else {
                        // The version and the rejected hash, possibly null, are logged before the
                        // user is told.
                        RemoteLog.error(
                            "PZ/UpdateChecker",
                            "refusing update without sha256: version=" + info.version + " sha256=" + sha256,
                            null
                        )
                        Toast.makeText(context, R.string.update_no_sha256, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
