/*
 * Shared setup for the Robolectric tests. launch sets the camera and flash features, builds
 * MainActivity through setup, then drains the main looper so that work posted while starting runs.
 * preferences returns the default SharedPreferences that the app reads and writes. resolve
 * registers a fake app for a VIEW link so that startActivity can find a handler. waitFor polls a
 * condition that background threads will make true.
 */
package com.tellenor.flashlight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part that the tests share: the device's camera, the preferences, a store app, the main looper. */
final class Host {
	static ActivityController<MainActivity> launch(boolean camera, boolean flash) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The features are set before the activity is built, so its creation sees them.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setup only creates, starts and resumes the activity; idling runs the Runnables those
		// steps posted.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Installs a store app that opens the given link. */
	static Uri resolve(String link) {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "store.Main";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Only an intent with this exact action and data resolves; tests compare the returned Uri
		// with the data of the next started activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, store);
		return view.getData();
	}

	/** Runs the main looper until the app's other threads make the condition true, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each pass, so the loop ends as soon as it holds or when
		// 10000 ms have passed. The sleep gives the app's threads time to run.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// On timeout this assertion fails the test rather than letting it go on with the condition
		// false.
		assertTrue(condition.getAsBoolean());
	}
}
