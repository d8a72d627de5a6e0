/*
 * Base class for tests that make the app's HTTP requests: class setup starts PostSites on a free
 * local port and points the proxy properties at it, and teardown stops it. Its helpers drive
 * Robolectric's paused main looper.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PostSites;

/** Starts the stand-in postal sites and points the JVM's HTTP proxy at them, as the README does for a run. */
public abstract class SitesTest {

	private static HttpServer server;

	@BeforeClass
	public static void startSites() throws Exception {
		// Port 0 lets the system choose, so the real port is read back from the bound address.
		server = PostSites.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopSites() {
		server.stop(0);
	}

	static ActivityController<MainActivity> startOnTab(int position) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(position);
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while an AsyncTask works on its own thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up silently after 400 rounds of 25 ms, about ten seconds, so callers must assert
		// the outcome themselves.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the latest alert dialog recorded, even one from an earlier step, or null when
		// none was shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Intent nextStarted(android.app.Activity activity) {
		// Taking the intent removes it from the queue, so a second call returns the next one or
		// null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
