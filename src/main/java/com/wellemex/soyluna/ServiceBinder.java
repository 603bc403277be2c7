/*
 * Binder that carries a weak reference to its service, so holding the binder does not keep the
 * service from being collected.
 */
package com.wellemex.soyluna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null, since the service may already have been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
