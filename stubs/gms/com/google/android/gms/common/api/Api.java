// Stand-in for Google Play services (not available on the stand-in device): an API that a client can ask for.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
