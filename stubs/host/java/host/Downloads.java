/*
 * Stand-in for the phone's download service. Robolectric's DownloadManager only keeps the requests the app
 * enqueues; finish() does what a phone's would: it fetches each pending request's URL from the service
 * stand-in over https (trusting that service's certificate alone), writes the file where the request says,
 * makes DownloadManager.query report it successful and sends ACTION_DOWNLOAD_COMPLETE with its id.
 */
package host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

public final class Downloads {
    private Downloads() {
    }

    /** Completes every download the app has enqueued and not yet finished; returns how many. */
    public static int finish(FakeService service) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("service", service.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, trust.getTrustManagers(), null);
        List<Long> pending = new ArrayList<>();
        try (Cursor all = downloads.query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                if (all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    pending.add(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : pending) {
            ShadowDownloadManager.ShadowRequest download = Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id));
            HttpsURLConnection connection = (HttpsURLConnection) new URL(download.getUri().toString()).openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            Files.write(new File(download.getDestination().getPath()).toPath(), body);
            download.setTotalSize(body.length);
            download.setBytesSoFar(body.length);
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return pending.size();
    }
}
