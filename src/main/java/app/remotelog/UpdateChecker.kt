/*
 * Fetches the latest version info, compares it with the built-in version, and offers the update in
 * a dialog. checkForUpdate reports the result through a callback, and the caller then passes the
 * VersionInfo to showUpdateDialog. A minimum supported version above the current one makes the
 * dialog mandatory. startDownload fetches the file with OkHttp, checks it against the expected
 * SHA-256 via sha256Hex, and opens it through FileProvider.
 */
package app.remotelog

import android.content.Context
import android.util.Log
import app.serverlist.UpdateDialogListener
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.awg.api.ApiClient
import org.amnezia.awg.api.VersionInfo
import ru.podzamkom.android.R

/**
 * Проверка обновлений: сравнение версий, скачивание с TLS + SHA-256, диалог установки.
 */
object UpdateChecker {

    /**
     * Matches exactly 64 hex digits in either case, the length of a SHA-256 digest; the anchors
     * reject padded or longer strings.
     */
    @JvmField val SHA256_HEX_PATTERN = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Any exception, including one from the API call, is logged and reported as (false, null), so
     * a VersionInfo reaches the callback only when it is newer.
     */
    suspend fun checkForUpdate(context: Context, onResult: (Boolean, VersionInfo?) -> Unit) {
        try {
            val info = ApiClient.getLatestVersion(context)
            val hasUpdate = isNewerThanCurrent(info.version)
            onResult(hasUpdate, if (hasUpdate) info else null)
        } catch (e: Exception) {
            Log.e("PZ/UpdateChecker", "Update check failed", e)
            onResult(false, null)
        }
    }

    /**
     * Compares the integer parts left to right against the fixed built-in version and pads the
     * shorter list with zeros. For example, "1.4" against "1.3.24" returns true at the second
     * part, "1.3" returns false because 0 < 24, and an equal version returns false.
     */
    private fun isNewerThanCurrent(remote: String): Boolean {
        return try {
            val latest = remote.split(".").map { it.toInt() }
            val current = "1.3.24".split(".").map { it.toInt() }
            for (i in 0 until maxOf(latest.size, current.size)) {
                val l = latest.getOrElse(i) { 0 }
                val c = current.getOrElse(i) { 0 }
                if (l > c) return true
                if (l < c) return false
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    fun showUpdateDialog(context: Context, info: VersionInfo) {
        val minSupported = info.minSupported
        // In the forced case the dialog uses the force title and message, has no "later" button
        // and cannot be cancelled, so only the download button closes it.
        val isBeta = minSupported != null && isNewerThanCurrent(minSupported)
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(
            context.getString(if (isBeta) R.string.update_force_title else R.string.update_available_title)
        )
        builder.setMessage(if (isBeta) {
            context.getString(R.string.update_force_message)
        } else {
            context.getString(R.string.update_available_message, info.version)
        })
        // Only https URLs are fetched: DownloadManager fetches the file, and UpdateDialogListener
        // and DownloadCompleteReceiver require and check its SHA-256.
        builder.setPositiveButton(context.getString(R.string.update_download)) { dialog, which ->
            if (info.downloadUrl?.startsWith("https://", ignoreCase = true) == true) UpdateDialogListener(info, context, 1).onClick(dialog, which)
            else Log.e("PZ/UpdateChecker", "Update download URL missing or not HTTPS")
        }
        if (!isBeta) builder.setNegativeButton(context.getString(R.string.update_later), null)
        builder.setCancelable(!isBeta)
        builder.create().show()
    }

    // The in-app download of another version; the «Download» button takes the DownloadManager path.
    private fun startDownload(context: Context, info: VersionInfo) {
        val url = info.downloadUrl
        if (url == null || !url.startsWith("https://", ignoreCase = true)) {
            Log.e("PZ/UpdateChecker", "Update download URL missing or not HTTPS")
            return
        }
        // A missing or malformed checksum aborts the download before any network traffic.
        val expectedSha256 = info.sha256?.takeIf { SHA256_HEX_PATTERN.matches(it) }
        if (expectedSha256 == null) {
            Log.e("PZ/UpdateChecker", "Update SHA256 missing or malformed, update rejected")
            return
        }
        // A new scope on the IO dispatcher keeps the blocking execute call and the file writes off
        // the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = okhttp3.OkHttpClient()
                val request = okhttp3.Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    Log.e("PZ/UpdateChecker", "Download failed: ${response.code}")
                    return@launch
                }
                // The download always goes to this fixed cache path, so each download overwrites
                // the previous file.
                val file = File(context.cacheDir, "update.apk")
                val bodyStream = response.body?.byteStream() ?: run {
                    Log.e("PZ/UpdateChecker", "Download failed: empty body")
                    return@launch
                }
                var bytesWritten = 0L
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (bodyStream.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n)
                        bytesWritten += n
                    }
                }
                response.close()
                if (bytesWritten == 0L || !file.exists()) {
                    Log.e("PZ/UpdateChecker", "Downloaded file empty or missing")
                    return@launch
                }
                // The comparison ignores case because sha256Hex gives lowercase while the server
                // value may be uppercase; on a mismatch the file is deleted so it cannot be opened
                // later.
                if (!expectedSha256.equals(sha256Hex(file), ignoreCase = true)) {
                    file.delete()
                    Log.e("PZ/UpdateChecker", "SHA256 mismatch, update rejected")
                    return@launch
                }
                // The authority must match a FileProvider declared as packageName.provider.
                // NEW_TASK allows starting the activity from a non-Activity context, and the read
                // grant lets the viewer open the content URI.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri).apply {
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                })
            } catch (e: Exception) {
                Log.e("PZ/UpdateChecker", "Download error", e)
            }
        }
    }

    @JvmStatic fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, which gives 64 characters that
        // SHA256_HEX_PATTERN accepts.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
