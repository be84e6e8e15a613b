/*
 * A client calls serviceReference.get(), which returns null once the service has been collected,
 * so every use must check for null.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the running service itself. The reference is weak so that a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
