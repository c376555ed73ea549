package pro.holy.bible.king.james;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services (AudioService, AudioCacheService) hand to the screens that
 * bind to them. It holds the service weakly, so a screen that outlives the service does not keep
 * it in memory; serviceRef.get() is null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
