/*
 * Generic, so a bound client gets the service's own type back with one cast, as
 * AudioCacheServiceTest does with onBind's result.
 */
package com.elrizo.bobmarley;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the bound caller the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
