package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return this.service;
    }
}
