/*
 * Static helpers shared by the app's screens: a device id kept by the application, the shipped
 * app.json, background HTTP requests and an in-page login dialog. checkForAppAuth ties most of
 * them together. It inflates the login layout once into the activity content and styles it as a
 * dimmed overlay. It wires the yes and no buttons through prepareRunnableAuth, and on yes posts
 * the credentials with getRemoteFile, whose worker thread hands the reply back on the main looper.
 * logout clears the stored login state locally before telling the server.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.Session;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.ABResult;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.DownloadData;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.OnABAuthListener;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";
	private static final String JSON_FILE = "app.json";

	/**
	 * A queue of file downloads, as OnAsyncDownloadQueueCompleteListener hands it on.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Gives the device its AppsBuilder id on the first start; later starts keep it.
	 */
	public static void registerDevice(Activity activity) {
		if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			// A new random UUID is stored only while the stored id is null or empty, so a later
			// call finds it and keeps it.
			AppsBuilderApplication.setAppsBuilderId(activity, UUID.randomUUID().toString());
		}
	}

	/**
	 * The app's JSON as it ships with the app.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return readAll(context.getAssets().open(JSON_FILE));
		} catch (IOException e) {
			// A missing or unreadable asset is logged and returned as an empty string rather than
			// thrown.
			Log.e(TAG, e.toString());
			return "";
		}
	}

	private static String readAll(InputStream in) throws IOException {
		// \A matches only at the start of input, so next() returns the whole stream as one token;
		// an empty stream has no token and gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			// Closing the Scanner also closes the stream it wraps, so callers need not close it
			// themselves.
			scanner.close();
		}
	}

	/**
	 * Requests url off the main thread: a form-encoded POST of data, or a GET when data is null.
	 * The listener gets the body on the main thread, or a null _result when the request failed.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
		// Built on the calling thread but bound to the main looper, so the listener runs on the UI
		// thread whichever thread calls this.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder body = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						// With output enabled, HttpURLConnection sends the request as a POST,
						// which is why a GET needs data to be null.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// getInputStream throws for error statuses such as 404, so these reach the
					// catch just like network failures and leave _result unset.
					response._result = readAll(connection.getInputStream());
				} catch (IOException e) {
					Log.e(TAG, url + ": " + e);
				}
				// With a null listener the request still runs, but nothing is posted back.
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAsyncDownloadComplete(response);
						}
					});
				}
			}
		}).start();
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when the app JSON has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity activity) {
		return inflateInContent(activity, R.id.login, R.layout.login);
	}

	/**
	 * Adds the layout to the activity's content, once, and returns its root view (whose id is id).
	 */
	public static View inflateInContent(Activity activity, int id, int layout) {
		View view = activity.findViewById(id);
		// Looking the id up first makes repeated calls reuse the view already added instead of
		// stacking copies.
		if (view == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Inflating against content with attachToRoot false gives the root the content frame's
			// layout params; addView then attaches it.
			view = activity.getLayoutInflater().inflate(layout, content, false);
			content.addView(view);
		}
		return view;
	}

	/**
	 * Shows the view over the page as a dialog: a dimmed background that takes the page's touches.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		// Semi-transparent black; because the view is clickable, it swallows taps meant for the
		// page underneath.
		view.setBackgroundColor(0x99000000);
		view.setClickable(true);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		// With password false the password field is GONE, leaving an email-only prompt.
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// yes leaves the dialog on screen; its Runnable decides when to hide it, so a
				// failed attempt can be retried in place.
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Asks for the user's email and password over the page, unless the user is logged in already.
	 */
	public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any timeout value other than -1 counts as a current login: the listener is told SUCCESS
		// at once, synchronously, and no dialog appears.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// The page stays hidden while the dialog is up; only a successful login below makes it
		// visible again.
		page.setVisibility(View.INVISIBLE);
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		final EditText emailView = (EditText) view.findViewById(R.id.email);
		final EditText passwordView = (EditText) view.findViewById(R.id.password);
		emailView.setVisibility(View.VISIBLE);

		Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", emailView.getText().toString());
				data.put("password", passwordView.getText().toString());
				data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
				// auth_login is a format string filled with the app id and appended to the server
				// address.
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						JSONObject userProfile = null;
						try {
							// A null _result from a failed request, or a body that is not JSON,
							// makes the constructor throw, which is caught here; a JSON reply
							// without user_profile also leaves null.
							userProfile = new JSONObject(response._result).optJSONObject("user_profile");
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
						// Each of those failures shows a message bar and keeps the dialog open
						// without calling the listener, so the user can correct the input and
						// press yes again.
						if (userProfile == null) {
							app.getAbMessageBar(activity, false).show("Wrong email or password.", "RETRY", -1, null);
						} else {
							app.setUserProfile(activity, userProfile.toString());
							app.setTimeoutAuthentication(activity);
							app.setButtonLogout(activity, true, isHome);
							view.setVisibility(View.GONE);
							page.setVisibility(View.VISIBLE);
							listener.onAuthListener(ABResult.SUCCESS);
						}
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			@Override
			public void run() {
				// Cancelling reports FAILED; prepareRunnableAuth has already hidden the dialog by
				// then.
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, view, yesClick, noClick, true);
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener caller) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// auth_timeout is removed and the profile cleared before the server call, so the local
		// logout holds even if the request fails.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		app.setUserProfile(activity, "");
		// Facebook logout runs only when the app signed in that way and an active session exists.
		if (app.getFacebookAuthenticate() && Session.getActiveSession() != null) {
			app.onClickLogout(activity);
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.auth_logout), AppsBuilderApplication.getAppId());
		// A null caller is allowed; the request then goes out with no callback.
		getRemoteFile(activity, url, data, caller, false);
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Asks the user to turn Bluetooth on when it is off; calls back with whether it is on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has a null adapter: no enable request is made and the
		// callback gets false.
		boolean enabled = adapter != null && adapter.isEnabled();
		if (adapter != null && !enabled) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
		// The callback runs right after startActivity, before the user answers, so a device with
		// Bluetooth off reports false even if the user then turns it on.
		listener.callback(enabled);
	}
}
