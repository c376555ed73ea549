package pro.holy.bible.king.james;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The state of the device's network, for deciding whether cached tracks can be checked and
 * queued downloads started. The screens call it from background tasks without a context, so
 * it reads the state through the running application.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when a network with internet access is up. */
    public static boolean isConnected() {
        NetworkCapabilities capabilities = activeNetwork();
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** True when the network up is Wi-Fi (or Ethernet, which costs nothing either). */
    public static boolean isWifiConnected() {
        NetworkCapabilities capabilities = activeNetwork();
        return capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private static NetworkCapabilities activeNetwork() {
        Context context = application();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || manager.getActiveNetwork() == null) {
            return null;
        }
        return manager.getNetworkCapabilities(manager.getActiveNetwork());
    }

    /** The running application, from the framework's ActivityThread; null if there is none. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
