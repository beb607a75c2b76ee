/*
 * Generic Binder that lets a bound client reach the service instance directly.
 */
package com.dralerio.lagureggaeindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. Clients cast the IBinder they receive
 * and take the service from serviceRef. The reference is weak so a client that outlives the
 * service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so clients must check
        // it.
        serviceRef = new WeakReference<T>(service);
    }
}
