/*
 * Tests the Settings preference screen. They cover opening it from MainActivity, the colour choice
 * through ImageListPreference, the result code that preference changes set, and the rate and share
 * rows. Rows are clicked by position, and the result is read through the Robolectric shadow of the
 * activity.
 */
package com.tellenor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Row positions in the settings list; moving a preference on the screen shifts them.
	 */
	private static final int RATE = 0, SHARE = 1, COLOUR = 5;

	/** Clicks a row of the settings list, as a user's tap does. */
	private void click(Settings settings, int position) {
		ListView list = settings.getListView();
		// Builds the row view for that position and sends the item click the ListView would send
		// on a tap, which reaches the preference's click handling.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsIconStartsSettingsForRequestOne() {
		MainActivity activity = Host.launch(true, true).get();
		activity.findViewById(R.id.settingsIcon).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
		// MainActivity must start Settings for a result with request code 1.
		assertEquals(1, started.requestCode);

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		for (String key : new String[] {"prefrate", "prefshare", "start_bright", "start_flash", "enable_vibrator"})
			assertTrue(key, settings.findPreference(key) != null);
		assertTrue(settings.findPreference("color_dialog") instanceof ImageListPreference);
	}

	@Test
	public void colourRowShowsImagesWithCheckAndStoresTheChoice() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, COLOUR);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListAdapter rows = dialog.getListView().getAdapter();
		// One row for each of the four images.
		assertEquals(4, rows.getCount());
		int[] images = {R.drawable.icon_color_pink, R.drawable.icon_color_blue, R.drawable.icon_color_green, R.drawable.icon_color_red};
		for (int i = 0; i < 4; i++) {
			View row = rows.getView(i, null, dialog.getListView());
			assertEquals(settings.getDrawable(images[i]).getConstantState(),
					((ImageView) row.findViewById(R.id.image)).getDrawable().getConstantState());
			// Only the last row is checked: the stored or default value is that of the red entry.
			assertEquals(i == 3, ((RadioButton) row.findViewById(R.id.check)).isChecked());
		}
		// Picking row 1 stores "2", so values run "1" to "4" in row order; the row's onClick also
		// closes the dialog.
		shadowOf(dialog).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", Host.preferences().getString("color_dialog", null));
		assertFalse(dialog.isShowing());
		// A colour change sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void onlyTheFourKeysSetResultOkAndOnlyWhileResumed() {
		for (String key : new String[] {"start_bright", "start_flash", "enable_vibrator"}) {
			Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
			// Flips the stored boolean; true is the fallback when nothing is stored.
			Host.preferences().edit().putBoolean(key, !Host.preferences().getBoolean(key, true)).commit();
			assertEquals(key, Activity.RESULT_OK, shadowOf(settings).getResultCode());
		}
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Host.preferences().edit().putBoolean("other", true).commit();
		// A key outside the four leaves the result at RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

		// After pause, changes no longer set a result.
		ActivityController<Settings> paused = Robolectric.buildActivity(Settings.class).setup().pause();
		Host.preferences().edit().putBoolean("start_flash", !Host.preferences().getBoolean("start_flash", true)).commit();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(paused.get()).getResultCode());
	}

	@Test
	public void resultOkShowsOfferWallAndNewColourAppliesOnStart() {
		ActivityController<MainActivity> controller = Host.launch(true, true);
		MainActivity activity = controller.get();
		activity.findViewById(R.id.settingsIcon).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The activity is stopped before the result arrives, as when Settings covers it; the
		// colour is written meanwhile.
		controller.pause().stop();
		Host.preferences().edit().putString("color_dialog", "3").commit();
		ShadowLog.clear();
		// Clears old logs, then hands back RESULT_OK, which must lead to MobileCore's
		// showOfferWall log line.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
		// The new colour 3, green, must show after restart and resume.
		controller.restart().resume();
		boolean offerWall = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileCore"))
			offerWall |= item.msg.equals("showOfferWall");
		assertTrue(offerWall);
		assertEquals(activity.getDrawable(R.drawable.title_green).getConstantState(),
				((ImageView) activity.findViewById(R.id.imageViewTitle)).getDrawable().getConstantState());
	}

	@Test
	public void rateThanksAndOpensMarketOnlyWhenResolved() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, RATE);
		assertTrue(ShadowToast.showedToast("Thanks for rating us ;)"));
		// With no app for the market link, Rate shows the toast but starts nothing; once the link
		// resolves, it opens the market page.
		assertNull(shadowOf(settings).getNextStartedActivity());

		Uri market = Host.resolve(settings.getString(R.string.market_link));
		click(settings, RATE);
		assertEquals(market, shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void shareOpensChooserWithMarketLinkAndAppName() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, SHARE);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the plain-text share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(settings.getString(R.string.http_market_link)));
		assertEquals(settings.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
