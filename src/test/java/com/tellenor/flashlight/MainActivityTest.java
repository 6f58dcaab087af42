/*
 * Robolectric tests of MainActivity: the torch, the screen light and its brightness slider, the
 * colour themes, vibration, the rate dialog and the settings saved on destroy. Each test starts
 * the activity through Host.launch with the camera features it needs. Clicks go through press,
 * which idles the main looper so posted work runs. The private fields camera and isFlashON are
 * read by reflection, so their names are part of what these tests rely on.
 */
package com.tellenor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void start(boolean camera, boolean flash) {
		controller = Host.launch(camera, flash);
		activity = controller.get();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String flashMode() {
		// Reads the flash mode from the activity's own camera; when that field is null this
		// throws.
		return ((Camera) ReflectionHelpers.getField(activity, "camera")).getParameters().getFlashMode();
	}

	private void assertImage(int viewId, int drawableId) {
		// getDrawable returns a new instance each time, but drawables from the same resource share
		// a ConstantState, so comparing those checks the resource.
		assertEquals(activity.getDrawable(drawableId).getConstantState(),
				((ImageView) activity.findViewById(viewId)).getDrawable().getConstantState());
	}

	@Test
	public void freshStartShowsRedThemeScreenLightAndTorch() {
		start(true, true);
		assertImage(R.id.imageViewTitle, R.drawable.title_red);
		assertImage(R.id.flashIcon, R.drawable.icon_flash_on_red);
		assertImage(R.id.screenIcon, R.drawable.icon_screen_on_red);
		// With nothing stored, the theme is red, colour value 4.
		assertEquals(Color.parseColor("#ed1f24"), ((TextView) activity.findViewById(R.id.brightnessText)).getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.brightnessLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circleLayout).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		// Each launch adds one to prefslaunchcount, so a first launch stores 1.
		assertEquals(1, Host.preferences().getInt("prefslaunchcount", 0));
	}

	@Test
	public void flashIconTurnsTorchOffAndOnWithThemeIcon() {
		start(true, true);
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		press(R.id.flashIcon);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		// Turning the torch off also stops the preview, and turning it on starts it again.
		assertFalse(shadowOf(camera).isPreviewing());
		assertImage(R.id.flashIcon, R.drawable.icon_flash_off_red);
		press(R.id.flashIcon);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertImage(R.id.flashIcon, R.drawable.icon_flash_on_red);
	}

	@Test
	public void withoutFlashPressShowsNoFlashDialogAndTorchStays() {
		start(true, false);
		// Clears earlier dialogs, so the latest alert comes from this press.
		ShadowDialog.reset();
		press(R.id.flashIcon);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Camera Flash", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));
		assertFalse((Boolean) ReflectionHelpers.getField(activity, "isFlashON"));
	}

	@Test
	public void withoutCameraStartWarnsNoCamera() {
		start(false, false);
		boolean warned = false;
		// All shown dialogs are checked, because the no-camera warning need not be the latest one.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			warned |= dialog instanceof AlertDialog && "No Camera".equals(shadowOf((AlertDialog) dialog).getTitle().toString());
		assertTrue(warned);
	}

	/** A rear camera that can't be had: none at all, or one that another app holds. */
	@Implements(Camera.class)
	public static class ShadowUnavailableCamera extends ShadowCamera {
		/**
		 * Static, because Robolectric creates the shadow itself; each round sets it before launch.
		 */
		static boolean held;

		@Implementation
		protected static Camera open() {
			// When held, open throws the way a camera in use elsewhere does; otherwise it returns
			// null, as when there is no rear camera.
			if (held)
				throw new RuntimeException("Fail to connect to camera service");
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowUnavailableCamera.class)
	public void withoutARearCameraOrWithItHeldStartWarnsNoFlash() {
		// Both cases must end with the same No Camera Flash warning and the torch flag off.
		for (boolean held : new boolean[] {false, true}) {
			ShadowUnavailableCamera.held = held;
			start(true, true);
			assertEquals("No Camera Flash", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertFalse((Boolean) ReflectionHelpers.getField(activity, "isFlashON"));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void screenIconHidesAndShowsBrightnessControls() {
		start(true, true);
		press(R.id.screenIcon);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.brightnessLayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.circleLayout).getVisibility());
		assertImage(R.id.screenIcon, R.drawable.icon_screen_off_red);
		press(R.id.screenIcon);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.brightnessLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circleLayout).getVisibility());
		assertImage(R.id.screenIcon, R.drawable.icon_screen_on_red);
	}

	@Test
	public void sliderSetsWindowBrightnessTextAndGreyAndRaisesZeroToOne() {
		start(true, true);
		SeekBar seekBar = activity.findViewById(R.id.seekBarBrightness);
		assertEquals(255, seekBar.getMax());
		// Each pair is {progress, expected text}: 128 shows "51" and 0 shows "1".
		int[][] cases = {{128, 51}, {0, 1}};
		for (int[] c : cases) {
			seekBar.setProgress(c[0]);
			// Progress 0 is raised to level 1. Window brightness is level/255, e.g. 128 gives
			// about 0.502, and the background is grey rgb(level, level, level).
			int level = Math.max(c[0], 1);
			assertEquals(level / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
			assertEquals(String.valueOf(c[1]), ((TextView) activity.findViewById(R.id.brightnessText)).getText().toString());
			assertEquals(Color.rgb(level, level, level), ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor());
		}
	}

	@Test
	public void eachColourGivesItsThemeAndOtherValuesChangeNothing() {
		// Index i holds the theme for stored value i + 1: 1 pink, 2 blue, 3 green, 4 red.
		String[] colours = {"#f68f91", "#5d3fff", "#68ff5f", "#ed1f24"};
		int[] titles = {R.drawable.title, R.drawable.title_blue, R.drawable.title_green, R.drawable.title_red};
		int[] settings = {R.drawable.icon_settings, R.drawable.icon_settings_blue, R.drawable.icon_settings_green, R.drawable.icon_settings_red};
		int[] flashes = {R.drawable.icon_flash_on, R.drawable.icon_flash_on_blue, R.drawable.icon_flash_on_green, R.drawable.icon_flash_on_red};
		for (int i = 0; i < 4; i++) {
			// commit finishes the write before launch, so the new activity reads this value.
			Host.preferences().edit().putString("color_dialog", String.valueOf(i + 1)).commit();
			start(true, true);
			assertImage(R.id.imageViewTitle, titles[i]);
			assertImage(R.id.settingsIcon, settings[i]);
			assertImage(R.id.flashIcon, flashes[i]);
			assertEquals(Color.parseColor(colours[i]), ((TextView) activity.findViewById(R.id.brightnessLabel)).getCurrentTextColor());
		}
		// A value outside 1 to 4 sets no theme images, so the title and flash icon have no
		// drawable.
		Host.preferences().edit().putString("color_dialog", "5").commit();
		start(true, true);
		assertNull(((ImageView) activity.findViewById(R.id.imageViewTitle)).getDrawable());
		assertNull(((ImageView) activity.findViewById(R.id.flashIcon)).getDrawable());
	}

	@Test
	public void pressesAndSliderTouchVibrateUnlessDisabled() {
		start(true, true);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Clears vibrations from the launch, so the count covers only the press.
		shadowOf(vibrator).reset();
		press(R.id.screenIcon);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		shadowOf(vibrator).reset();
		SeekBar seekBar = activity.findViewById(R.id.seekBarBrightness);
		// setProgress does not fire onStartTrackingTouch, so the test calls the listener directly
		// as a touch would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		controller.pause().stop().destroy();
		// Written after destroy, because destroy writes the settings and would set enable_vibrator
		// back to true.
		Host.preferences().edit().putBoolean("enable_vibrator", false).commit();
		shadowOf(vibrator).reset();
		start(true, true);
		press(R.id.screenIcon);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
	}

	private Dialog rateDialogAfterTorchOff() {
		// Clears earlier dialogs, so a dialog found here comes from this press; the rate dialog is
		// known by its rateDialogIcon view.
		ShadowDialog.reset();
		press(R.id.flashIcon);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.findViewById(R.id.rateDialogIcon) != null ? dialog : null;
	}

	@Test
	public void rateDialogOnThirdLaunchOnlineAndUnrated() throws Exception {
		// Stored as 2, so this launch raises it to 3, the first count at which the dialog may
		// show.
		Host.preferences().edit().putInt("prefslaunchcount", 2).commit();
		start(true, true);
		Dialog dialog = rateDialogAfterTorchOff();
		assertTrue(dialog.isShowing());
		Button left = dialog.findViewById(R.id.button_dialog_left);
		// The left button becomes enabled later through the looper or another thread, so the test
		// waits for it before reading the label.
		Host.waitFor(left::isEnabled);
		assertEquals("Not now", left.getText().toString());
		left.performClick();
		assertFalse(dialog.isShowing());

		// Registered before the second dialog, so the Rate button's market intent has a handler.
		Uri market = Host.resolve("market://details?id=com.tellenor.flashlight");
		// Turns the torch back on, because the helper shows the dialog by turning it off.
		press(R.id.flashIcon);
		dialog = rateDialogAfterTorchOff();
		((Button) dialog.findViewById(R.id.button_dialog_right)).performClick();
		assertTrue(Host.preferences().getBoolean("prefsgivedrating", false));
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noRateDialogUnderThreeLaunchesOfflineOrRated() {
		start(true, true);
		// A fresh start has a launch count of 1, so no dialog shows.
		assertNull(rateDialogAfterTorchOff());

		Host.preferences().edit().putInt("prefslaunchcount", 5).commit();
		start(true, true);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network counts as offline; the old network is put back afterwards so the last
		// check differs only in prefsgivedrating.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(rateDialogAfterTorchOff());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Host.preferences().edit().putBoolean("prefsgivedrating", true).commit();
		start(true, true);
		assertNull(rateDialogAfterTorchOff());
	}

	@Test
	public void destroyWritesTheSettings() {
		start(true, true);
		// Destroy writes every setting, even ones never changed: the vibrator, red colour "4",
		// screen light and torch at start all on.
		controller.pause().stop().destroy();
		SharedPreferences preferences = Host.preferences();
		assertTrue(preferences.getBoolean("enable_vibrator", false));
		assertEquals("4", preferences.getString("color_dialog", null));
		assertTrue(preferences.getBoolean("start_bright", false));
		assertTrue(preferences.getBoolean("start_flash", false));
	}
}
