package com.tellenor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void start(boolean camera, boolean flash) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String flashMode() {
		return ((Camera) ReflectionHelpers.getField(activity, "camera")).getParameters().getFlashMode();
	}

	private void assertImage(int viewId, int drawableId) {
		assertEquals(activity.getDrawable(drawableId).getConstantState(),
				((ImageView) activity.findViewById(viewId)).getDrawable().getConstantState());
	}

	@Test
	public void freshStartShowsRedThemeScreenLightAndTorch() {
		start(true, true);
		assertImage(R.id.imageViewTitle, R.drawable.title_red);
		assertImage(R.id.flashIcon, R.drawable.icon_flash_on_red);
		assertImage(R.id.screenIcon, R.drawable.icon_screen_on_red);
		assertEquals(Color.parseColor("#ed1f24"), ((TextView) activity.findViewById(R.id.brightnessText)).getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.brightnessLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circleLayout).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("prefslaunchcount", 0));
	}
}
