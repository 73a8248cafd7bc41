/*
 * getService returns the very instance passed in, and the type parameter spares the client a cast.
 */
package com.evdevia.mamoon1;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within this process.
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
