package com.zenvitia.newdjoff;

import android.app.Service;
import android.os.Binder;

// The Binder that a bound client gets: it hands over the service itself.
public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	/**
	 * Lets a client in the same process call the service's methods directly.
	 */
	public T getService() {
		final T result = service;
		return result;
	}
}
