/*
 * Keeps the app-wide state of a generated content app: the startup mode, the JSON app description,
 * the server URL, a shared image-loading queue and many flags saved in one private
 * SharedPreferences file. init must run first: it resets the layout flags, reads the demo and gps
 * resource strings and sets the server, and in release mode it also sets the app id before it
 * reports a mode to the caller. The app description is held in a static field and mirrored under
 * "json" in preferences, and the category helpers walk its "categories"/"child" tree by index
 * path. Startup steps such as mailingList, promoPopup, beacons and checkAuthApp report completion
 * through listeners, so callers can chain them. Facebook login registers this object as the
 * session callback, and once a session opens, its token is posted to the server and the returned
 * profile is stored.
 */
package com.vellavan.solutiongroupcomunication916897;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.vellavan.solutiongroupcomunication916897.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields (app JSON, app id, demo flag, image cache, loader and queue) belong to the class,
 * not to one instance, and last as long as the process. Implementing Session.StatusCallback lets
 * facebookLoginClicked pass this object as the session callback.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	/**
	 * Name of the one private preferences file that every persisted getter and setter here reads
	 * and writes, including the feed entries keyed by timestamp.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.vellavan.solutiongroupcomunication916897.AB_SHARED_PREFERENCES";

	/**
	 * Set to true just before a Facebook session is opened for reading, and checked again in
	 * facebookView.
	 */
	public boolean facebookSessionStarted = false;
	
	/**
	 * Base URL for remote calls. setServer writes it and persists it under "server"; getServer
	 * overwrites it with the baseurl resource whenever the app is not a demo.
	 */
	private String server;
	/**
	 * Stays 0 in demo mode unless setAppId is called, and getJsonApp only writes the restored JSON
	 * back to preferences once it is non-zero.
	 */
	private static int APP_ID;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	/**
	 * In-memory copy of the app description; null until setJsonApp or a lazy load in getJsonApp
	 * fills it.
	 */
	private static JSONObject jsonApp;
	/**
	 * Holds the most recent feed that getFeed parsed.
	 */
	private JSONObject feeds;
	private static boolean demo;
	/**
	 * Created together with mImageLoader on the first getImageLoader call.
	 */
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * Built and started once by getRequestImgQueue; single image requests and the ImageLoader
	 * share it, and with it the same disk cache.
	 */
	private static RequestQueue requestImgQueue;
	private static WebView advWebView;
	private MediaPlayer player;
	private boolean noLandscape;
	private boolean gpsEnabled;
	/**
	 * activity and authCallback are stored by facebookLoginClicked and read later by facebookView
	 * from the session callback, so a login must start before that callback fires.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	/**
	 * Returned by getGoogleServicesLocationClient, which first asks AppsBuilderExtra to set up
	 * location retrieval when the field is still null.
	 */
	public static LocationClient mLocationClient;

	public static final String AB_BROADCAST = "com.vellavan.solutiongroupcomunication916897.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.vellavan.solutiongroupcomunication916897.intent.action.beacons_services";

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.vellavan.solutiongroupcomunication916897.PUSH_INTENT";

	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.vellavan.solutiongroupcomunication916897.intent.action.services";

	public static final int MENU_LOGOUT = 0x00FFFFF1;
	public static final int MENU_PROFILE = 0x00FFFFF2;

	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed as the size of the in-memory bitmap cache.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	private static final String TAG = "AppsBuilderApplication";

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject object);
	}

	/**
	 * init picks PUSH when the launch intent carries a push message; otherwise it picks DEMO or
	 * RELEASE from the demo resource.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	};

	public enum ABResult {
		SUCCESS, FAILED
	};

	public interface OnSuccessListener {
		public void callback(boolean result);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Reports exactly one mode to the listener, synchronously, after it has done the setup for
	 * that mode.
	 */
	public void init(final Activity activity, final AppsBuilderMain.OnABModeListener listener) {
		// A push message skips all setup: no flags are reset, and neither the server nor the app
		// id is set on this path.
		String message = activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
		if (message != null) {
			listener.callback(AppsBuilderApplication.ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Only the exact string "1" marks a demo; any other value means release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));

			/*
			 * Get the current user position
			 */
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			
			/**
			 * Register the device
			 */
			Utilities.registerDevice(activity);
			
			// Every non-push start turns the bluetooth notification flag on again, overwriting any
			// value saved earlier.
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				listener.callback(AppsBuilderApplication.ABMode.DEMO);
			} else {
				// The app id is set before the RELEASE callback so listeners can read getAppId at
				// once; a non-numeric app_id resource makes Integer.parseInt throw here.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				listener.callback(AppsBuilderApplication.ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the app JSON has a "beacons" key holding a non-empty array.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean result = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Each call gets the shared MessageBar instance and initialises it again for the given
	 * activity and toast mode.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean toast) {
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, toast);
		return abMessageBar;
	}
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * The disk cache sits in the activity's cache directory, under the path_cache format filled
	 * with the app id plus "/images". For example, a format "c_%s" with app id "42" gives
	 * cacheDir/c_42/images. The queue is started once, when it is created.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * The loader is built on the same queue, so bitmaps pass through both the memory cache and the
	 * disk cache.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean isGpsEnabled) {
		this.gpsEnabled = isGpsEnabled;
	}

	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	/**
	 * Writes both logout flags; the matching getters return false until this has run.
	 */
	public void setButtonLogout(Context context, boolean enable, boolean isAuthHome) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enable).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isAuthHome).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
 
	/**
	 * Stored under "enabled_bluetooth_notification"; isEnabledBluetoothNotification reads it back
	 * and defaults to false.
	 */
	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	/**
	 * Check if bluetooth notification is enable or not.
	 */
	public boolean isEnabledBluetoothNotification(Context context) {
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean layoutFixedMenu) {
		isLayoutFixedMenu = layoutFixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean layoutTab) {
		isLayoutTab = layoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean layoutTabSlide) {
		isLayoutTabSlide = layoutTabSlide;
	}

	/**
	 * Saves the current time in milliseconds under "auth_timeout"; getTimeoutAuthentication
	 * returns -1 if it was never saved.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * The first call ever returns true and clears the flag, and every later call returns false, so
	 * call it once for each decision that needs it.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if (isFirstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return isFirstStart;
	}

	/**
	 * Set Appsbuilder identifier
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Get APPSBUILDER id
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		// Returns an empty string when no id has been stored.
		String appsbuilderid = settings.getString("appsbuilderid", "");
		return appsbuilderid;
	}

	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * A null or empty server falls back to the baseurl resource. The preferences come from this
	 * application context, but the file is the same one the activity would open.
	 */
	public void setServer(Activity activity, String server) {
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		}else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}

	/**
	 * In release mode the result is always the baseurl resource, whatever setServer stored. In
	 * demo mode it uses the field, or else the persisted "server" value, with baseurl as the
	 * default.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		}else {
			if (server == null) {
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
				server = settings.getString("server", getString(R.string.baseurl));
			}
		}
		return server;
	}

	public static int getAppId() {
		return APP_ID;
	}

	/**
	 * The key is the current time in milliseconds, so two calls in the same millisecond share a
	 * key and the second feed overwrites the first. The caller hands this key to getFeed.
	 */
	public String setNextFeed(Activity activity, JSONObject object) {
		String key = String.valueOf(System.currentTimeMillis());
		SharedPreferences settings;
		try {
			settings = activity.getSharedPreferences(
					AB_SHARED_PREFERENCES, MODE_PRIVATE);
			settings.edit().putString(key, object.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * One-shot read: the entry is removed whether or not it parses. A missing key yields an empty
	 * string, which fails to parse, and then the previously parsed feed (or null) is returned.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		String sFeeds = settings.getString(key, "");
		
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(key).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * Updates the static copy and persists it under "json"; a null argument throws when toString
	 * is called.
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp) {
		AppsBuilderApplication.jsonApp = jsonApp;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", jsonApp.toString()).commit();
	}

	/**
	 * Lookup order is memory, then the "json" preference, then the cached JSON file from
	 * Utilities. A parse failure leaves the field null. The restored value is written back only
	 * when an app id is set.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonApp != null && getAppId() != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean auth) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", auth).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * SUCCESS only when the JSON has a non-empty "categories" array; a null JSON or a missing or
	 * empty array gives FAILED.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		ABResult result = ABResult.FAILED;
		if (jsonApp != null && jsonApp.has("categories")) {
			if (jsonApp.optJSONArray("categories").length() > 0) {
				result = ABResult.SUCCESS;
			}
		}
		return result;
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener caller) {
		Utilities.logout(activity, caller);
	}

	/**
	 * Authentication applies only when pageoption.auth exists, and its "enable" flag defaults to
	 * true when absent. The auth check then runs on the UI thread; otherwise the listener gets
	 * SUCCESS at once, on the caller's thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, final JSONObject jsonPageOption, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			if (jsonPageOption != null && jsonPageOption.has("pageoption")) {
				auth = jsonPageOption.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if (auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * With a null activity the runnable is dropped, so any listener it would call never hears
	 * back.
	 */
	public static void prepareRunnableMainThread(Activity mActivity, Runnable runnable) {
		if (mActivity != null) {
			mActivity.runOnUiThread(runnable);
		}
	}

	/**
	 * Hides the logout button only when a "pageoption" object exists without an "auth" key; a
	 * missing pageoption changes nothing, and a null app JSON is absorbed by the catch.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject jsonPageOption = jsonApp.optJSONObject("pageoption");
			if (jsonPageOption != null && !jsonPageOption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prompts for an email once. The prompt appears only when the mailing list is enabled and not
	 * yet marked as registered; otherwise the callback gets SUCCESS at once.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			// Reads the email through the activity, not through the inflated view, so it relies on
			// the login view being part of the activity's view hierarchy.
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);

					boolean cancel = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);

					// Store values at the time of the login attempt.
					String emailSet = emailView.getText().toString();

					EmailValidator ev = EmailValidator.getInstance();

					// Empty text, or text that EmailValidator rejects, cancels the submit.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					// On invalid input only a message is shown, and the callback is not called, so
					// the prompt stays open for another try.
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {
						// The registered flag is set before the request is sent, and the request
						// has no listener, so a failed submit still keeps the prompt from coming
						// back.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			// Declining also marks the list as registered, so the prompt is not shown again.
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// Builds the email dialog on the UI thread and wires the yes and no runnables to its
			// buttons.
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);

					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the promo popup for this app id. An empty "message", or any exception while handling
	 * the reply, gives SUCCESS at once. Otherwise SUCCESS is sent only after the user taps OK in
	 * the shown popup.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posting to the content container runs the inflation and the WebView work
						// on the UI thread.
						container.post(new Runnable() {

							@Override
							public void run() {
								// Inflating with container as root attaches the popup to the
								// activity's content view.
								View view = activity.getLayoutInflater().inflate(R.layout.promopopup, container);
								final View mContainer = view.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.i("XXX", "OK CALLBACK");
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// Using the server as the base URL makes relative links in the
								// HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}


	/**
	 * po is an index path through the category tree. For example, [2,0,3] walks
	 * categories[2].child[0].child and replaces the "child" of element 3 with categoriesFeeds.
	 * Only the in-memory JSON changes, since setJsonApp is not called.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> po, JSONArray categoriesFeeds) {
		if (po != null && po.size() != 0) {
			try {
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				while (i < po.size() - 1) {
					categories = categories.getJSONObject(po.get(i)).getJSONArray("child");
					i++;
				}
				JSONObject jsonCategory = categories.getJSONObject(po.get(i));
				jsonCategory.put("child", categoriesFeeds);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same index walk as addContentToTree. A null or empty path returns the whole app
	 * JSON, [1] returns categories[1], and a bad index or missing "child" returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> po) {
		JSONObject jsonObject = getJsonApp(activity);
		if (po != null && po.size() != 0) {
			try {
				JSONArray mCategories = jsonObject.getJSONArray("categories");
				int i = 0;
				while (i < po.size() - 1) {
					mCategories = mCategories.getJSONObject(po.get(i)).getJSONArray("child");
					i++;
				}
				jsonObject = mCategories.getJSONObject(po.get(i));
			} catch (JSONException je) {
				je.printStackTrace();
				jsonObject = null;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				jsonObject = null;
			}
		}
		return jsonObject;
	}

	/**
	 * Reply holder for remote calls; _result is the response body, which callers in this class
	 * parse as JSON.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}

	
	/**
	 * Facebook integration
	 */

	public void facebookLoginClicked(Activity activity, String applicationId, Bundle savedInstanceState, OnABAuthListener listener) {
		// Stored so that facebookView, which runs later from the session callback, can reach the
		// activity and the listener.
		this.activity = activity;
		this.authCallback = listener;
		Session session = null;
		if (session == null) {
			// A session saved in the instance state is restored first; otherwise a new one is
			// built with the given application id, and either becomes the active session.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(applicationId).build();
			}
			Session.setActiveSession(session);
			// A session that loaded a cached token is opened for reading right away.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		// Acts only on created or closed sessions, so one that is already opening or open is left
		// alone. Without a network it shows a message, and the listener is not called.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				// An unopened and unclosed session is opened directly; otherwise openActiveSession
				// opens a session with the login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			}else {
				AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
				application.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}


	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * When the session is open, the auth flag is saved and the access token is posted to the
	 * facebook_register URL on a worker thread, with any "user_profile" in the reply stored. Reply
	 * errors are swallowed, so the stored profile keeps its earlier value.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			
			//Load Remote User Profile
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());
					data.put("token",session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {}
						}
					}, false);
				}
			}).start(); 
			// The listener gets SUCCESS without waiting for the profile request to finish.
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {}
	}




	/**
	 * Closes the active session and clears its token only when it is not already closed, then
	 * clears the saved Facebook auth flag.
	 */
	public void onClickLogout(Activity activity) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	
	/**
	 * Stores the app's beacons in the local database
	 */
	
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		}else {
			JSONObject json = getJsonApp(getApplicationContext()); 
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX","beacon");
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Runs before the loop, so only beacons listed in the JSON get their enabled value
				// written again, from their own "enabled" field.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
		        // Collects the "_id" of every stored row, so each JSON beacon can be sorted into
		        // an update or an insert.
		        while (c.moveToNext()) {
		        	ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				for (int x=0;x<ibeacons.length();x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// A JSON "id" that matches a stored _id updates that row; any other id adds a
					// new row.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean result) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
			
		}
		
	}
	/**
	 * Stores the profile as a raw string under "user_profile"; facebookView fills it from the
	 * server reply.
	 */
	public void setUserProfile(Context context, String userProfile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", userProfile).commit();
	}
	
	public String getUserProfile(Context context) {
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString("user_profile", "");
	}
	
	/**
	 * A profile counts as present only when its string is longer than 3 characters, so "" and "{}"
	 * count as absent, while "{\"a\":1}" counts as present.
	 */
	public boolean enabledUserProfile(Context context) {
		String userProfile = getUserProfile(context);
		return userProfile.length() > 3;
	}
	
}
