/*
 * Local clients pull the service out of serviceReference after they bind.
 */
package com.pelvelix.apv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients: it only carries a weak reference to the bound service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * A client must call get() and handle null, because a weak reference does not keep the service
	 * reachable.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
