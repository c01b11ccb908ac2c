/*
 * Starts location retrieval only when the application reports GPS enabled: it creates a
 * LocationClient on the given context, keeps it in AppsBuilderApplication's static mLocationClient
 * and connects it.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
		if (application.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
