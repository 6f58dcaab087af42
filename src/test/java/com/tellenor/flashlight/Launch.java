/*
 * Runs MainActivity once, without assertions, against the unchanged sample feed on a device with a
 * camera and a flash. It prints the torch state, the brightness text, which controls are shown,
 * the stored theme and the next promoted app. It also draws the window into a PNG. NATIVE graphics
 * mode makes that drawing produce real pixels.
 */
package com.tellenor.flashlight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import houseads.FeedServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The start: serves the sample house-ads feed (stubs/feed), launches MainActivity on a device with a camera
 * and flash, prints its screen and saves a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		FeedServer feed = new FeedServer(Paths.get("stubs/feed"));
		MainActivity activity = Host.launch(true, true).get();
		// The manager is read by field name; the wait makes sure the feed has been processed
		// before the last line asks for an app.
		HouseAdsManager manager = ReflectionHelpers.getField(activity, "manager");
		Host.waitFor(() -> !manager.isProcessing());

		Camera.Parameters camera = ((Camera) ReflectionHelpers.getField(activity, "camera")).getParameters();
		// The torch reads as on only when the flash mode is exactly FLASH_MODE_TORCH.
		System.out.println("Torch: " + (Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getFlashMode()) ? "on" : "off"));
		System.out.println("Brightness text: " + ((TextView) activity.findViewById(R.id.brightnessText)).getText());
		StringBuilder visible = new StringBuilder("Visible controls:");
		for (int id : new int[] {R.id.imageButtonLeft, R.id.imageButtonRight, R.id.flashIcon, R.id.brightnessLayout,
				R.id.circleLayout, R.id.seekBarBrightness, R.id.screenIcon, R.id.settingsIcon})
			if (activity.findViewById(id).isShown())
				visible.append(' ').append(activity.getResources().getResourceEntryName(id));
		System.out.println(visible);
		// "4" is only the fallback used when nothing is stored under color_dialog.
		System.out.println("Theme (color_dialog): " + Host.preferences().getString("color_dialog", "4"));

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target folder must already exist under the working directory, or opening the stream
		// fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/main-screen.png");
		System.out.println("House ads: next promoted app " + manager.getAppObject().getAppName());
		feed.stop();
	}
}
