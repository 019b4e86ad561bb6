/*
 * Handles the platform's download-finished broadcast for one download id. It unregisters itself,
 * checks that the downloaded APK exists and that its SHA-256 matches the expected hex digest, and
 * deletes the file with a toast on any mismatch. Otherwise it starts the system package installer
 * through a FileProvider content URI. The shared completed flag lets the whole path run at most
 * once, even when several matching broadcasts arrive.
 */
package app.remotelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import ru.podzamkom.android.R;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final long downloadId;
    /**
     * Shared with whoever created the receiver; only the first matching broadcast flips it from
     * false to true.
     */
    public final AtomicBoolean completed;
    public final Context context;
    /**
     * Directory holding the download; joined with fileName to find the APK that gets verified.
     */
    public final File file;
    public final String fileName;
    /**
     * Expected digest in hex, compared case-insensitively; a value not matching
     * UpdateChecker.SHA256_HEX_PATTERN is never accepted.
     */
    public final String expectedSha256;

    public DownloadCompleteReceiver(long downloadId, AtomicBoolean completed, Context context, File file, String fileName, String expectedSha256) {
        this.downloadId = downloadId;
        this.completed = completed;
        this.context = context;
        this.file = file;
        this.fileName = fileName;
        this.expectedSha256 = expectedSha256;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String expectedSha256 = this.expectedSha256;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Broadcasts for other downloads are ignored, and an intent without the extra reads as -1.
        // compareAndSet lets only one matching delivery continue, so a repeat neither re-verifies
        // nor starts a second install.
        if (intent.getLongExtra("extra_download_id", -1L) == this.downloadId && this.completed.compareAndSet(false, true)) {
            try {
                // Unregistering can throw if the receiver is no longer registered; that is
                // swallowed so verification still runs.
                this.context.unregisterReceiver(this);
            } catch (Throwable th) {
            }
            File apkFile = new File(this.file, this.fileName);
            if (!apkFile.exists()) {
                Log.e("PZ/UpdateChecker", "APK file not found after download: " + this.fileName);
                RemoteLog.error("PZ/UpdateChecker", "APK file not found after download: " + this.fileName, null);
                Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // Starts false, so a malformed expected digest or any hashing error falls into the
            // mismatch branch below.
            boolean sha256Ok = false;
            try {
                if (UpdateChecker.SHA256_HEX_PATTERN.matches(expectedSha256)) {
                    sha256Ok = StringsKt.equals(UpdateChecker.sha256Hex(apkFile), expectedSha256, true);
                }
            } catch (Throwable th) {
                Log.e("PZ/UpdateChecker", "sha256 verify error", th);
                RemoteLog.error("PZ/UpdateChecker", "sha256 verify error", th);
            }
            if (!sha256Ok) {
                // Stays "?" in the log when this second hashing attempt also fails.
                String actual = "?";
                try {
                    actual = UpdateChecker.sha256Hex(apkFile);
                } catch (Throwable th) {
                }
                Log.e("PZ/UpdateChecker", "sha256 mismatch: expected=" + expectedSha256 + " actual=" + actual);
                RemoteLog.error("PZ/UpdateChecker", "sha256 mismatch: expected=" + expectedSha256 + " actual=" + actual + " size=" + apkFile.length(), null);
                try {
                    // The rejected file is removed; a failed delete is ignored and the
                    // corrupted-update toast is still shown.
                    apkFile.delete();
                } catch (Exception e) {
                }
                Toast.makeText(ctx, R.string.update_corrupted, Toast.LENGTH_LONG).show();
                return;
            }
            RemoteLog.info("PZ/UpdateChecker", "sha256 verified, installing " + this.fileName);
            // The APK is installed from the app's downloads directory, or the cache directory without external storage
            File externalFilesDir = ctx.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File downloadDir = externalFilesDir == null ? ctx.getApplicationContext().getCacheDir() : externalFilesDir;
            File installFile = new File(downloadDir, this.fileName);
            // A missing file here only logs and returns, with no toast and no remote error.
            if (!installFile.exists()) {
                Log.e("PZ/UpdateChecker", "APK file not found: " + this.fileName);
                return;
            }
            // The file maps to a content URI under the provider authority, using the provider's
            // configured roots.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", installFile);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer can read the content URI only through this grant; NEW_TASK is needed
            // because the activity is started from a receiver's context rather than an activity.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(installIntent);
        }
    }
}
