/*
 * Gives the bound client a direct reference to the service object, which works only in the
 * service's own process.
 */
package com.dralano.quranrawaeia.manshawi;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind: it hands the service object to the bound client.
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
