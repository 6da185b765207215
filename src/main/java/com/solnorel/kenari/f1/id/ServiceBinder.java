package com.solnorel.kenari.f1.id;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds a weak reference to the service that returned it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
