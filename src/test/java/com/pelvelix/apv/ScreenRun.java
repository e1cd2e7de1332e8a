/*
 * Starts the Activity named by the "screen" system property under Robolectric and prints every
 * visible non-empty text in its window. run() skips the test when no screen is named, then keeps a
 * local HTTP server on LocalHttpServer.DATA_PORT open for exactly as long as show() runs. show()
 * binds AudioService first, because the screen binds it while starting, then builds the activity
 * and for 30 rounds starts the services the app asked for and runs queued main-thread work. Only
 * after that does it walk the view tree.
 */
package com.pelvelix.apv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Starts one screen as Android does and prints the text it shows, top to bottom:
 * {@code mvn -B -q test -Dtest=ScreenRun -Dscreen=Audio528593}. Skipped when no screen is named.
 * While it runs, the stand-in feed host in stubs/podcast.example.com answers for the shipped
 * track data's feeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenRun {

	/**
	 * A relative path, so it is resolved against the working directory, which must be the project
	 * root.
	 */
	private static final File FEED_HOST = new File("stubs/podcast.example.com");

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen");
		Assume.assumeNotNull(screen);
		// Try-with-resources closes the server once show() returns, so feeds are answered only
		// while the screen loads.
		try (LocalHttpServer feedHost = new LocalHttpServer(LocalHttpServer.DATA_PORT).serve("/", exchange -> {
			// The request's path names a file of the folder; 404 where there is none.
			File file = new File(FEED_HOST, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
			// A length of -1 tells HttpExchange there is no body, so a missing file gives a bare
			// 404 and an empty existing file gives a bare 200.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		})) {
			show(screen);
		}
	}

	private static void show(String screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ScreenSteps.bindAudioService();
		// setup() drives create, start, post-create, resume and visible in turn, so the screen
		// binds AudioService during this call.
		Activity activity = Robolectric.buildActivity(Class.forName("com.pelvelix.apv." + screen).asSubclass(Activity.class)).setup().get();
		// The services the screen starts (its playlist manager) run as Android would run them.
		for (int round = 0; round < 30; round++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				// AudioService is skipped because bindAudioService already created it, and
				// starting it here would make a second instance.
				if (!intent.getComponent().getClassName().equals(AudioService.class.getName())) {
					Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
				}
			}
			// The real sleep gives background threads such as feed fetches time to finish; idle()
			// then runs what they posted, about 3 s over all rounds.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is GONE or INVISIBLE hides its whole subtree, so nothing under it is
		// printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			// Depth first in child index order, which follows the layout's order rather than
			// measured positions.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
