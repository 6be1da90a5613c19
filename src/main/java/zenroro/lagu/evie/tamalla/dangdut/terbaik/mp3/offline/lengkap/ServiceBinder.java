/*
 * Holds the service only weakly, so the binder does not keep it alive; serviceRef.get() gives null
 * once the service is collected.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it hands the service itself to the activity that binds.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
