/*
 * Gives a bound client its service object through a weak reference, so callers must check get()
 * for null once the service has gone.
 */
package net.mivorio.dev459376.app636508;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's own services: a client in the same process reads the service from it.
 * The reference is weak so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
