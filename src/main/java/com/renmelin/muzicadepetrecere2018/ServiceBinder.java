package com.renmelin.muzicadepetrecere2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients reach the service through the weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
