/*
 * Wraps a Play services client bound to the fused location API, so mock mode can be switched and
 * mock locations pushed to the fused provider. Both calls do nothing unless the client is
 * connected.
 */
package com.torlelin.uiautomator.test.location;

import android.content.Context;
import android.location.Location;
import androidx.test.InstrumentationRegistry;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class PlayAPI {

	private final GoogleApiClient mGoogleClient;

	PlayAPI() {		
		Context instContext = InstrumentationRegistry.getInstrumentation().getContext();

		// Connect to service..
		mGoogleClient = new GoogleApiClient.Builder(instContext)
		.addApi(LocationServices.API)
		.build();
		// Blocks construction until the connection attempt ends; if it fails, the client stays
		// unconnected and both methods become no-ops.
		mGoogleClient.blockingConnect();
	}

	public void publish(final Location loc, final String name) {
		if (mGoogleClient != null && mGoogleClient.isConnected()) {
			loc.setProvider(name);
			LocationServices.FusedLocationApi.setMockLocation(mGoogleClient, loc);
		}
	}

	public void setMockMode(final boolean enabled) {
		if (mGoogleClient != null && mGoogleClient.isConnected()) {
			LocationServices.FusedLocationApi.setMockMode(mGoogleClient, enabled);
		}
	}
}
