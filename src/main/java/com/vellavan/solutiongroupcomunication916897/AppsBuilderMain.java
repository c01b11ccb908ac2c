/*
 * Starts the app from a blank screen and lets the Application object decide a mode. A push launch
 * only shows the notification text carried in the launching intent. Any other mode runs start,
 * which checks the bundled app JSON, then authentication, then the mailing-list, promo-popup and
 * beacon steps one after another, each begun from the previous step's completion callback.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.ABResult;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	private View page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty view is the activity's content and is also passed to checkAuthApp.
		page = new View(this);
		setContentView(page);
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(AppsBuilderApplication.ABMode mode) {
				if (mode == AppsBuilderApplication.ABMode.PUSH) {
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
				} else {
					start(app);
				}
			}
		});
	}

	private void start(final AppsBuilderApplication app) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(this);
		// If the integrity check gives anything but SUCCESS, nothing further runs and the blank
		// page stays shown.
		if (app.checkForIntegrity(this, jsonApp) == ABResult.SUCCESS) {
			app.checkForAuth(this);
			app.checkAuthApp(this, page, jsonApp, new AppsBuilderApplication.OnABAuthListener() {
				@Override
				public void onAuthListener(ABResult result) {
					// A failed auth closes the activity; any other result continues, and the later
					// steps' results are never checked.
					if (result == ABResult.FAILED) {
						finish();
						return;
					}
					app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
						@Override
						public void callback(ABResult result) {
							app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
								@Override
								public void callback(ABResult result) {
									app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
										@Override
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}, true);
		}
	}
}
