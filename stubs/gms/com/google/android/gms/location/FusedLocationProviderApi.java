// Stand-in for Google Play services: mock calls that refuse a client that is not connected.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	/**
	 * Does nothing but check the connection; the library's call also returns a PendingResult.
	 */
	public void setMockLocation(GoogleApiClient client, Location location) {
		requireConnected(client);
	}

	public void setMockMode(GoogleApiClient client, boolean enabled) {
		requireConnected(client);
	}

	private static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
