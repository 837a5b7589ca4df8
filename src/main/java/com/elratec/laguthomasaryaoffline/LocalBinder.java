/*
 * Holds the service instance it was built with and returns it typed, so a bound client needs no
 * cast.
 */
package com.elratec.laguthomasaryaoffline;

import android.os.Binder;

/*
 * The binder that a bound service hands back to clients in the same process, from which they get
 * the service itself.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public final T getService() {
		return service;
	}
}
