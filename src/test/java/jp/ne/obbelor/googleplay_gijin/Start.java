/*
 * Runs as a single JUnit test so that Robolectric supplies the app and its resources. The activity
 * class is taken from the package's launch intent rather than named. The backend server and
 * PlayStore are set up before the activity starts, so its launch finds them.
 */
package jp.ne.obbelor.googleplay_gijin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import backend.Backend;
import jp.ne.obbelor.iab.BillingManager;
import playstore.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start runner, not a test: launches the manifest's launcher activity under Robolectric, with
 * the backend stand-in on the port of the res/ URL settings and the Play billing stand-in
 * registered, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server takes the port of conf_url so the URLs from resources reach it unchanged;
		// conf_url must name a port, because getPort gives -1 without one.
		Backend backend = new Backend(Uri.parse(app.getString(R.string.conf_url)).getPort());
		// Registered before the activity starts, so billing setup during launch can bind to it.
		PlayStore.install(app);
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			// Runs what the launch posted to the main looper before the screen is read.
			shadowOf(Looper.getMainLooper()).idle();

			ViewGroup screen = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
			// Children are recognised by type, so the printout does not depend on their order.
			for (int i = 0; i < screen.getChildCount(); i++) {
				View view = screen.getChildAt(i);
				if (view instanceof WebView) {
					System.out.println("WebView URL: " + shadowOf((WebView)view).getLastLoadedUrl());
				} else if (view instanceof ProgressBar) {
					System.out.println("progress bar shown: " + (view.getVisibility() == View.VISIBLE));
				}
			}
			System.out.println("billing setup done: " + BillingManager.commonInstance().isSetupDone());
		} finally {
			// Stopped in finally, so a failed launch does not leave the server holding its port.
			backend.stop();
		}
	}
}
