/*
 * Tests HouseAdsManager against a local FeedServer that serves an edited copy of stubs/feed. Each
 * test serves a feed, launches MainActivity and waits until the manager stops processing. It then
 * drives the top buttons, the back key or the lifecycle and checks the promo dialog, the app
 * chosen next, the banner and the cached list in preferences. The manager and its radThread are
 * read by field name through reflection, so renaming those fields breaks these tests. stop tears
 * down the activity and the server after each test, and a test can also call it itself between
 * rounds.
 */
package com.tellenor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import houseads.FeedServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FeedServer server;
	private ActivityController<MainActivity> controller;
	private HouseAdsManager manager;

	/** Serves a copy of the sample feed whose list has each given text replaced by the one after it. */
	private void serve(String... replacements) throws Exception {
		// Relative paths resolve against the working directory. The copy lives in a fresh
		// temporary folder, so edits never touch the sample.
		Path sample = Paths.get("stubs/feed"), copy = folder.newFolder().toPath();
		List<Path> files = new ArrayList<Path>();
		Files.walk(sample).filter(Files::isRegularFile).forEach(files::add);
		for (Path file : files) {
			Path target = copy.resolve(sample.relativize(file).toString());
			Files.createDirectories(target.getParent());
			// Only .xml lists get the text replacements; images are copied byte for byte.
			if (file.toString().endsWith(".xml")) {
				String list = new String(Files.readAllBytes(file), "UTF-8");
				// Replacements come in pairs (target, replacement). serve("", "") replaces the
				// empty string with the empty string, which leaves the text unchanged, so it
				// serves the sample as it is.
				for (int i = 0; i < replacements.length; i += 2)
					list = list.replace(replacements[i], replacements[i + 1]);
				Files.write(target, list.getBytes("UTF-8"));
			} else
				Files.copy(file, target);
		}
		server = new FeedServer(copy);
	}

	private void launch() throws Exception {
		controller = Host.launch(true, true);
		manager = ReflectionHelpers.getField(controller.get(), "manager");
		// Waits until the manager has finished reading the feed, so the tests see a filled list.
		Host.waitFor(() -> !manager.isProcessing());
	}

	/** Joins the thread that decides on the promo dialog and runs what it posted. */
	private Dialog promoDialog() throws Exception {
		((Thread) ReflectionHelpers.getField(manager, "radThread")).join(10000);
		// After the join, idling runs what the thread posted to the main looper, which is when the
		// dialog would appear.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog with the banner view counts, so no-camera or rate dialogs give
		// null.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.radDialogBanner) != null ? dialog : null;
	}

	@After
	public void stop() {
		// A test may have destroyed the activity itself, and tests without serve leave server
		// null.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		if (server != null)
			server.stop();
	}

	@Test
	public void topButtonShowsOneAppAndShowMeOpensItsMarketPage() throws Exception {
		serve("", "");
		launch();
		controller.get().findViewById(R.id.imageButtonLeft).performClick();
		Dialog dialog = promoDialog();
		assertEquals("Bubble Level", ((TextView) dialog.findViewById(R.id.radDialogTitle)).getText().toString());
		assertEquals("A spirit level for your phone.", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		assertTrue(((ImageView) dialog.findViewById(R.id.radDialogIcon)).getDrawable().getIntrinsicWidth() > 0);
		assertTrue(((ImageView) dialog.findViewById(R.id.radDialogBanner)).getDrawable().getIntrinsicWidth() > 0);
		// The store app is registered before the click so the market intent has a handler.
		Uri market = Host.resolve("market://details?id=com.example.level");
		((Button) dialog.findViewById(R.id.button_dialog_right)).performClick();
		assertEquals(market, shadowOf(controller.get()).getNextStartedActivity().getData());
		assertFalse(dialog.isShowing());
		// Once Bubble Level has been shown, the next app chosen is Night Clock.
		assertEquals("Night Clock", manager.getAppObject().getAppName());

		controller.get().findViewById(R.id.imageButtonRight).performClick();
		dialog = promoDialog();
		((Button) dialog.findViewById(R.id.button_dialog_left)).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void feedThatDoesNotNameThisAppShowsNoDialog() throws Exception {
		serve(",com.tellenor.flashlight", "");
		launch();
		// Clears dialogs from the launch, so a null result means the click showed none.
		ShadowDialog.reset();
		controller.get().findViewById(R.id.imageButtonLeft).performClick();
		assertNull(promoDialog());
	}

	@Test
	public void choiceSkipsPausedAndShownAndTakesLowestMarker() throws Exception {
		serve("", "");
		launch();
		// Each getAppObject call makes a new choice, so the order of calls matters: call i must
		// give expected[i] with marker markers[i], e.g. the third call gives Bubble Level at
		// marker 2.
		String[] expected = {"Bubble Level", "Night Clock", "Bubble Level", "Bubble Level", "Night Clock"};
		int[] markers = {1, 2, 2, 3, 4};
		for (int i = 0; i < expected.length; i++) {
			HouseAdsManager.AppObject app = manager.getAppObject();
			assertEquals(expected[i], app.getAppName());
			assertEquals(markers[i], app.getMarker());
		}
		manager.getAppObject().setAlreadyShown(true);
		manager.getAppObject().setAlreadyShown(true);
		// With both choosable apps marked shown, nothing is left to pick and the call gives null.
		assertNull(manager.getAppObject());
	}

	@Test
	public void backFinishesAtOnceWithNothingToPromoteOrNoList() throws Exception {
		// The first feed drops this app's name from the list; the second renames the text "list"
		// to "feed", so the test expects no list.
		String[][] feeds = {{",com.tellenor.flashlight", ""}, {"list", "feed"}};
		for (String[] feed : feeds) {
			serve(feed);
			launch();
			controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertNull(promoDialog());
			assertTrue(controller.get().isFinishing());
			// stop ends this round's activity and server, so the next round launches fresh.
			stop();
		}
	}

	@Test
	public void backFinishesWhenThePromoDialogCloses() throws Exception {
		serve("", "");
		launch();
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = promoDialog();
		// While the promo dialog is open, back does not finish the activity yet; it finishes only
		// once the dialog closes.
		assertFalse(controller.get().isFinishing());
		((Button) dialog.findViewById(R.id.button_dialog_left)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void destroySavesListWithImagesAndSameIncrementRestoresIt() throws Exception {
		serve("", "");
		launch();
		assertEquals("Bubble Level", manager.getAppObject().getAppName());
		controller.pause().stop().destroy();
		JSONArray saved = new JSONObject(Host.preferences().getString(HouseAdsManager.PREFS_KEY_APPS_LIST, null))
				.getJSONArray(HouseAdsManager.KEY_JSON_ARRAY);
		// The cache is a JSON object whose KEY_JSON_ARRAY array holds one semicolon-separated
		// string per app. Here field 6 of the first app is "1" and fields 8 and 9 are long
		// strings, which the test name ties to the images.
		assertEquals(3, saved.length());
		String[] first = saved.getString(0).split(";");
		assertEquals("1", first[6]);
		assertTrue(first[8].length() > 20 && first[9].length() > 20);

		launch();
		// The second launch restores the cached list, so the choice goes on to Night Clock instead
		// of starting again at Bubble Level.
		assertEquals("Night Clock", manager.getAppObject().getAppName());
	}

	@Test
	public void appWithoutIconAndDescriptionWithSemicolonStayThroughTheCache() throws Exception {
		// Points the first icon at a file that does not exist and puts a semicolon, the cache's
		// field separator, into a description; both must survive saving and restoring.
		serve("img/icon1.png", "img/missing.png", "A spirit level for", "A spirit level; for");
		launch();
		controller.pause().stop().destroy();
		launch();
		HouseAdsManager.AppObject app = manager.getAppObject();
		assertEquals("Bubble Level", app.getAppName());
		assertEquals("A spirit level; for your phone.", app.getDescription());
		assertEquals("Night Clock", manager.getAppObject().getAppName());
	}

	@Test
	public void destroyCancelsARunningDownloadAndResetsTheIncrement() throws Exception {
		// Stored before launch; after destroy the expected value is "-1".
		Host.preferences().edit().putString(HouseAdsManager.PREFS_LIST_INCREMENT, "1").commit();
		// Port 0 picks a free port. The socket never accepts, so HTTP sent through this proxy
		// hangs and the download is still running at destroy. Closing the try block closes the
		// socket after destroy.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyHost", silent.getInetAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			controller = Host.launch(true, true);
			controller.pause().stop().destroy();
		}
		assertEquals("-1", Host.preferences().getString(HouseAdsManager.PREFS_LIST_INCREMENT, null));
	}

	@Test
	public void bannerShowsOnOddLaunchesAndHidesOnEven() throws Exception {
		serve("", "");
		launch();
		ImageView banner = new ImageView(controller.get());
		manager.showBanner(banner);
		// showBanner sets the image later from other work, so the test polls for the drawable.
		Host.waitFor(() -> banner.getDrawable() != null);
		Uri market = Host.resolve("market://details?id=com.example.level");
		banner.performClick();
		assertEquals(market, shadowOf(controller.get()).getNextStartedActivity().getData());
		controller.pause().stop().destroy();

		// The second launch must hide the banner with GONE rather than show it.
		launch();
		ImageView hidden = new ImageView(controller.get());
		manager.showBanner(hidden);
		assertEquals(View.GONE, hidden.getVisibility());
	}
}
