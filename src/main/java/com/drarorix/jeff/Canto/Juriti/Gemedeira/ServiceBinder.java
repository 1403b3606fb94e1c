package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
