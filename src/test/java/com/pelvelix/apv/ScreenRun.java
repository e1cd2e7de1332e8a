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

/**
 * Starts one screen as Android does and prints the text it shows, top to bottom:
 * {@code mvn -B -o -q test -Dtest=ScreenRun -Dscreen=Audio528593}. Skipped when no screen is named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenRun {

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen");
		Assume.assumeNotNull(screen);
		Application app = RuntimeEnvironment.getApplication();
		ScreenSteps.bindAudioService();
		Activity activity = Robolectric.buildActivity(Class.forName("com.pelvelix.apv." + screen).asSubclass(Activity.class)).setup().get();
		// The services the screen starts (its playlist manager) run as Android would run them.
		for (int round = 0; round < 30; round++) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (!intent.getComponent().getClassName().equals(AudioService.class.getName())) {
					Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
				}
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
