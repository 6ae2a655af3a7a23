/*
 * Holds one typed service reference, fixed at construction, which onBind hands out and a bound
 * client reads back through getService.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.os.Binder;

/**
 * The Binder that a service hands to a bound client, which gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
