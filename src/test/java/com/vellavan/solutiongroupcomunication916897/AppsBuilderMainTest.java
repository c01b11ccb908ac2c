/*
 * Starts AppsBuilderMain under Robolectric and checks what a start sets up: the app id, the
 * server, the Bluetooth notification setting, the loaded app JSON and a device id that survives a
 * second start. Stored JSON that does not parse ends the start with no app JSON. A push intent
 * only shows its message. The location client reports the most recent simulated fix.
 */
package com.vellavan.solutiongroupcomunication916897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	private AppsBuilderMain start(Intent intent) {
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	private static void forgetJsonApp() throws Exception {
		// jsonApp is a private static field; clearing it through reflection makes the start load
		// the app JSON again instead of reusing one left by an earlier test.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
	}

	@Test
	public void startRunsReleaseWithTheShippedJson() throws Exception {
		forgetJsonApp();
		AppsBuilderMain main = start(null);
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();

		assertEquals(916897, AppsBuilderApplication.getAppId());
		assertEquals(main.getString(R.string.baseurl), app.getServer());
		assertTrue(app.isEnabledBluetoothNotification(main));
		assertEquals("Home", AppsBuilderApplication.getJsonApp(main).getJSONArray("categories").getJSONObject(0).getString("title"));
		String abId = AppsBuilderApplication.getAppsBuilderId(main);
		assertFalse(abId.isEmpty());
		// A second start keeps the id made by the first.
		assertEquals(abId, AppsBuilderApplication.getAppsBuilderId(start(null)));
	}

	@Test
	public void startWithABrokenStoredJsonStopsAtTheIntegrityCheck() throws Exception {
		forgetJsonApp();
		// Given this unparseable stored json, the start ends with no app JSON at all.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{").commit();
		assertNull(AppsBuilderApplication.getJsonApp(start(null)));
	}

	@Test
	public void pushShowsTheMessageAndSetsNothingUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class);
		intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = start(intent);

		assertEquals("Sale today", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
		// A push start registers no device id, so the id stays empty.
		assertEquals("", AppsBuilderApplication.getAppsBuilderId(main));
		assertFalse(((AppsBuilderApplication) main.getApplication()).isEnabledBluetoothNotification(main));
	}

	@Test
	public void locationAfterStartIsTheLastKnownPosition() {
		Context context = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		location.setLongitude(9.19);
		location.setTime(System.currentTimeMillis());
		// A timestamped GPS fix is planted, so the newest last-known location after start is this
		// one.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppsBuilderMain main = start(null);

		Location last = AppsBuilderApplication.getGoogleServicesLocationClient(main).getLastLocation();
		assertEquals(45.46, last.getLatitude(), 1e-9);
		assertEquals(9.19, last.getLongitude(), 1e-9);
	}
}
