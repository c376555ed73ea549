package pro.holy.bible.king.james;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, for deciding when queued downloads start and whether the
 * cache service may download or delete a track's file. The screens call it from background tasks
 * without a context, so it reads the state through the running application.
 */
public final class NetworkUtils {
    /**
     * Only static methods; no instances.
     */
    private NetworkUtils() {
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // info is null when there is no active network or no running application, so this gives
        // false.
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi (or Ethernet, which costs nothing either). */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Ethernet counts like Wi-Fi here.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Gives null rather than throwing when the application or the connectivity service is missing.
     */
    private static NetworkInfo activeNetwork() {
        Context context = application();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network getActiveNetworkInfo returns null, and this passes that on.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** The running application, from the framework's ActivityThread; null if there is none. */
    private static Context application() {
        try {
            // currentApplication is static, so it is invoked with a null receiver. Any reflective
            // failure gives null, and the checks above then report false.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
