/*
 * Starts the app under Robolectric. It creates BackgroundService directly, registers that
 * service's binder for its component, builds MainActivity, calls surfaceCreated on the preview's
 * fake holder, and drains the main looper. The static service and activity fields are shared with
 * the tests: stop tears both down, and waitFor polls a condition while running posted UI work.
 */
package net.dorlelio.android.pecabc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import net.dorlelio.android.pecabc.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

// Starts the app under Robolectric, doing the Android system's part and nothing more:
// mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Set by start; tests reach the server through it.
	 */
	static BackgroundService service;
	static ActivityController<MainActivity> activity;

	static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BackgroundService.class).create().get();
		// Registered before the activity is built, so a bindService call made during its setup
		// gets this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = activity.get();
		// The preview must be the layout's first child, or the cast throws.
		SurfaceView preview = (SurfaceView) a.gui.cameraViewLayout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric creates no surfaces, so the holder's callbacks are called by hand.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void stop() {
		if (activity != null) {
			// Tears down the activity before destroying the service; clearing activity makes
			// repeated calls do nothing.
			activity.pause().stop().destroy();
			service.onDestroy();
			activity = null;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			// Posted UI updates only run when the looper is idled, so without this a condition on
			// views would never change. The loop polls 300 times, 100 ms apart, about 30 s, then
			// fails the test.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	@Test
	public void launch() {
		MainActivity a = start();
		for (Button b : new Button[] { a.gui.encodeButton, a.gui.broadcastButton }) {
			System.out.println("[" + b.getText() + "] " + (b.isEnabled() ? "enabled" : "disabled"));
		}
		System.out.println("live text: \"" + a.gui.liveTextView.getText() + "\"");
		stop();
	}
}
