/*
 * Exercises AppsBuilderApplication end to end under Robolectric. Each test starts an HTTP server
 * on loopback port 8916, primes replies per request path and reads back what the app sent.
 * Callbacks from the application land in the shared result field through job and auth. Requests
 * run on worker threads and their replies are posted to the main looper, so tests poll with await,
 * which sleeps and then idles the main looper until a condition holds. setUp gives the app its id,
 * which path() needs.
 */
package com.vellavan.solutiongroupcomunication916897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vellavan.solutiongroupcomunication916897.AppsBuilderApplication.ABResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The application's jobs, against a stand-in of the AppsBuilder server on this machine, at baseurl.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {
	/**
	 * Keyed by request path; ConcurrentHashMap because the server's handler thread writes while
	 * the test thread reads.
	 */
	private final Map<String, byte[]> replies = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Keeps only the last body sent to each path, so a second request to the same path overwrites
	 * the first.
	 */
	private final Map<String, String> requests = new ConcurrentHashMap<String, String>();
	private HttpServer server;
	private Activity activity;
	private AppsBuilderApplication app;
	/**
	 * Set by both listeners; null means no callback yet, so tests reset it to null before each new
	 * call they check.
	 */
	private ABResult result;

	private final AppsBuilderApplication.OnJobCompleteListener job = new AppsBuilderApplication.OnJobCompleteListener() {
		@Override
		public void callback(ABResult r) {
			result = r;
		}
	};
	private final AppsBuilderApplication.OnABAuthListener auth = new AppsBuilderApplication.OnABAuthListener() {
		@Override
		public void onAuthListener(ABResult r) {
			result = r;
		}
	};
	private final Callable<Boolean> resultGiven = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return result != null;
		}
	};

	@Before
	public void setUp() throws Exception {
		// The image test fetches baseurl plus /logo.png from this server, so R.string.baseurl has
		// to name this loopback port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8916), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// The body is read for every request, giving an empty string for GETs, so
				// requested(path) sees each request.
				requests.put(path, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				byte[] reply = replies.get(path);
				// A path with no primed reply gets 404 and no body (length -1), which the app's
				// HTTP helper treats as a failed request.
				exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
				if (reply != null) {
					exchange.getResponseBody().write(reply);
				}
				exchange.close();
			}
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		// Request paths are resource format strings filled with this id, so path(id) gives the
		// exact path the server sees.
		app.setAppId(activity, 916897);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void reply(String path, String body) throws Exception {
		replies.put(path, body.getBytes("UTF-8"));
	}

	private String path(int id) {
		// Matches a recorded path only when the server address adds no path of its own.
		return String.format(activity.getString(id), AppsBuilderApplication.getAppId());
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of 20 ms, about 10 s; on timeout it returns quietly and the next
		// assertion reports the failure.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			// Idling the main looper runs callbacks that worker threads posted to it; without it,
			// a reply would never reach its listener while the test waits.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	private Callable<Boolean> requested(final String path) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests.containsKey(path);
			}
		};
	}

	private Callable<Boolean> shown(final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View view = activity.findViewById(id);
				// A view that exists but is GONE or INVISIBLE counts as not shown.
				return view != null && view.getVisibility() == View.VISIBLE;
			}
		};
	}

	private String messageBarText() {
		return ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void contentTreeFeedsAndIntegrity() throws Exception {
		// Category paths are index lists: [0, 1] walks categories[0], then its child[1], giving
		// A1.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{\"title\":\"A\",\"child\":[{\"title\":\"A0\"},{\"title\":\"A1\"}]}]}"));
		assertEquals("A1", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1))).getString("title"));

		// The feed array becomes the children of A1, so [0, 1, 0] now names the feed; index 3 past
		// the end gives null instead of throwing.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 1)), new JSONArray("[{\"title\":\"feed\"}]"));
		assertEquals("feed", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(3))));

		String key = app.setNextFeed(activity, new JSONObject("{\"id\":7}"));
		assertEquals(7, app.getFeed(activity, key).getInt("id"));
		// The feed is kept in memory only; its key is never written to the shared preferences.
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));

		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		// An empty or absent categories array fails the integrity check.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject()));
	}

	@Test
	public void mailingList() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}],\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}"));
		String register = activity.getString(R.string.mailing_list_register);
		// Shows the login layout as an email-only prompt that carries the mailing_list message.
		app.mailingList(activity, job);
		assertTrue(shown(R.id.login).call());
		assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());

		// The empty string and a string with no email form are both rejected with the same message
		// bar text.
		for (String email : new String[] { "", "not-an-email" }) {
			((EditText) activity.findViewById(R.id.email)).setText(email);
			click(R.id.yes);
			assertEquals("Please insert a valid email.", messageBarText());
		}
		((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
		click(R.id.yes);
		assertFalse(shown(R.id.login).call());
		assertEquals("Thanks!", messageBarText());
		// The registration is posted from a worker thread, so the test waits for the request
		// before reading its body.
		await(requested(register));
		assertEquals("email=ann%40example.com", requests.get(register));
		// result stays null until the thank-you message bar's button is pressed.
		assertNull(result);
		click(R.id.mbButton);
		assertEquals(ABResult.SUCCESS, result);

		result = null;
		// Once registered, mailingList completes at once without showing the prompt.
		app.mailingList(activity, job);
		assertEquals(ABResult.SUCCESS, result);

		app.setMailingListRegistered(false);
		result = null;
		app.mailingList(activity, job);
		// Declining also ends with SUCCESS and marks the user as registered.
		click(R.id.no);
		assertFalse(shown(R.id.login).call());
		assertEquals(ABResult.SUCCESS, result);
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void promoPopup() throws Exception {
		reply(path(R.string.get_promo_popup), "{\"message\":\"<b>20% off</b>\"}");
		app.promoPopup(activity, job);
		// A non-empty message makes the popup appear, and the job then waits for its button.
		await(shown(R.id.promopopupContainer));
		assertNull(result);
		click(R.id.mbButton);
		// The button hides the popup as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());
		assertEquals(ABResult.SUCCESS, result);

		reply(path(R.string.get_promo_popup), "{\"message\":\"\"}");
		result = null;
		app.promoPopup(activity, job);
		// An empty message, and below a 404 with no reply at all, still end the job with SUCCESS.
		await(resultGiven);
		assertEquals(ABResult.SUCCESS, result);

		replies.clear();
		result = null;
		app.promoPopup(activity, job);
		await(resultGiven);
		assertEquals(ABResult.SUCCESS, result);
	}

	@Test
	public void pageLoginAndLogout() throws Exception {
		JSONObject page = new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":true}}}");
		View pageView = new View(activity);
		activity.setContentView(pageView);
		String login = path(R.string.auth_login);
		// A reply without user_profile counts as wrong credentials.
		reply(login, "{\"error\":\"wrong password\"}");
		app.checkAuthApp(activity, pageView, page, auth, true);
		assertTrue(shown(R.id.login).call());
		assertEquals(View.INVISIBLE, pageView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());

		((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		click(R.id.yes);
		// After the failed login the message bar shows, the dialog stays open and no result is
		// given.
		await(shown(R.id.mbContainer));
		assertNull(result);
		assertTrue(shown(R.id.login).call());
		// Credentials travel form-encoded in the POST body.
		assertTrue(requests.get(login).contains("password=secret"));

		reply(login, "{\"user_profile\":{\"name\":\"Ann\"}}");
		click(R.id.yes);
		await(resultGiven);
		assertEquals(ABResult.SUCCESS, result);
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertTrue(app.getUserProfile(activity).contains("Ann"));
		assertFalse(shown(R.id.login).call());
		assertEquals(View.VISIBLE, pageView.getVisibility());

		// With a null caller there is nothing to wait on, so the test waits for the logout request
		// to reach the server.
		app.logout(activity, null);
		await(requested(path(R.string.auth_logout)));
		assertFalse(app.getButtonLogoutEnabled(activity));
		result = null;
		// After logout the dialog shows again, and cancelling it reports FAILED.
		app.checkAuthApp(activity, pageView, page, auth, true);
		assertTrue(shown(R.id.login).call());
		click(R.id.no);
		assertEquals(ABResult.FAILED, result);

		// A page with no pageoption, or with auth disabled, passes straight through with SUCCESS.
		for (String option : new String[] { "{}", "{\"pageoption\":{\"auth\":{\"enable\":false}}}" }) {
			result = null;
			app.checkAuthApp(activity, pageView, new JSONObject(option), auth, false);
			assertEquals(ABResult.SUCCESS, result);
		}
		app.setButtonLogout(activity, true, true);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}],\"pageoption\":{}}"));
		// With no auth in the app JSON's pageoption, checkForAuth turns the logout button off even
		// though it was on.
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void facebookLoginAndLogout() throws Exception {
		String register = path(R.string.facebook_register);
		reply(register, "{\"user_profile\":{\"name\":\"Ann\"}}");
		// Sign-in reports SUCCESS before returning, but the token registration that fills the
		// profile follows on a worker thread, hence the wait.
		app.facebookLoginClicked(activity, "fb-app", null, auth);
		assertEquals(ABResult.SUCCESS, result);
		assertTrue(app.getFacebookAuthenticate());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.enabledUserProfile(activity);
			}
		});
		// The register request posts the session's access token as the token field.
		assertEquals("token=" + Session.getActiveSession().getAccessToken(), requests.get(register));
		assertTrue(app.getUserProfile(activity).contains("Ann"));

		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());

		// With no active network, sign-in stops at a toast: no callback and no Facebook
		// authentication.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		result = null;
		app.facebookLoginClicked(activity, "fb-app", null, auth);
		assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(result);
		assertFalse(app.getFacebookAuthenticate());
	}

	/**
	 * Lists each stored beacon as id, enabled flag and message followed by a semicolon, so a whole
	 * table state can be compared as one string.
	 */
	private String storedBeacons() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getInt(c.getColumnIndex("_id"))).append(' ').append(c.getInt(c.getColumnIndex("enabled")))
					.append(' ').append(c.getString(c.getColumnIndex("message"))).append(';');
		}
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsStoredAndBluetoothChecked() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}],\"beacons\":["
				+ "{\"id\":1,\"enabled\":true,\"uuid\":\"u1\",\"major\":1,\"minor\":2,\"message\":\"Hi\",\"timeout\":5},"
				+ "{\"id\":2,\"enabled\":true,\"uuid\":\"u2\",\"message\":\"Bye\"}]}"));
		app.beacons(activity, job);
		// Both beacons are stored enabled; the second lacks major, minor and timeout and is still
		// accepted.
		assertEquals("1 1 Hi;2 1 Bye;", storedBeacons());
		// Bluetooth was set off, so beacons asks the user to enable it, yet the job still
		// completes with SUCCESS.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(ABResult.SUCCESS, result);

		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}],\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"u1\",\"message\":\"Hello\"}]}"));
		app.beacons(activity, job);
		// The beacon missing from the new JSON is kept but disabled (2 0 Bye), while beacon 1
		// takes its new message.
		assertEquals("1 1 Hello;2 0 Bye;", storedBeacons());

		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}]}"));
		result = null;
		app.beacons(activity, job);
		// An app JSON with no beacons array also completes with SUCCESS.
		assertEquals(ABResult.SUCCESS, result);
	}

	@Test
	public void imagesAreFetchedThenServedFromTheMemoryCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 3 PNG, so width and height show which bitmap came back.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		replies.put("/logo.png", png.toByteArray());
		final String url = activity.getString(R.string.baseurl) + "/logo.png";
		final Bitmap[] delivered = new Bitmap[2];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Slot 0 takes responses given immediately from the cache, slot 1 those that
				// arrive after the network fetch.
				delivered[isImmediate ? 0 : 1] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return delivered[1] != null;
			}
		});
		assertEquals(4, delivered[1].getWidth());

		requests.clear();
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		// The second get is answered from the memory cache during the call itself, so no request
		// reaches the server.
		assertEquals(3, delivered[0].getHeight());
		assertTrue(requests.isEmpty());
	}
}
