// Stand-in for Google Play services: the stand-in device has no Play services app, so a client never connects.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private final List<Api> apis;

	private GoogleApiClient(List<Api> apis) {
		this.apis = apis;
	}

	/** Returns at once: there is no Play services app to connect to. */
	public void blockingConnect() {
	}

	public boolean isConnected() {
		// This is always false here, even after blockingConnect, unlike the library, which reports
		// a live connection.
		return false;
	}

	public static class Builder {
		private final List<Api> apis = new ArrayList<Api>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
