/*
 * Factory whose kind selects the product. Kind 0 yields a Handler on the main looper; any other
 * kind yields a NetworkRequest for internet-capable Wi-Fi or cellular networks. Each invoke builds
 * a new object.
 */
package app.remotelog;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

public final class ServiceFactory implements Function0 {
    public final int kind;

    public ServiceFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new Handler(Looper.getMainLooper());
            default:
                // Either Wi-Fi or cellular matches, as long as it has internet.
                NetworkRequest.Builder builder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                // The builder is used only once, so each call returns an independent request.
                return builder.build();
        }
    }
}
