package com.tellenor.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;

@SuppressLint("InlinedApi")
@SuppressWarnings({"unused", "unchecked"})
public class MainActivity extends Activity {
	// UI elements
	private LinearLayout mainLayout, brightnessLayout;
	private RelativeLayout circleLayout;
	private ImageView imageViewTitle, brightnessCircle, minBrightImage, maxBrightBrightness;
	private ImageButton flashIcon, screenIcon, settingsIcon, imageButtonLeft, imageButtonRight;
	private TextView brightnessText, brightnessLabel;
	private SeekBar brightnessSeekBar;
	// Camera elements
	private Camera camera;
	// Variables
	private boolean isFlashON = false, isScreenON = false, enableVibrator = true;
	private String colorString;
	private Vibrator vibrator;
	private SharedPreferences preferences;
	private HouseAdsManager manager;
	private RateManager rateManager;
	// The ad object is built with this during field initialization, before onCreate runs.
	private StartAppAd startAppAd = new StartAppAd(this);
	private int screenBrightness = 255;
	// Both operands are cast to double so the ratio is about 0.392 and not 0 from integer
	// division. It maps the 0-255 scale to percent.
	private double multiplyFactor = (double) 100 / (double) 255;
	private Double brightnessPercent = 100d;
	private boolean start_bright = true, start_flash = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Init MobileCore
		MobileCore.init(MainActivity.this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.ALL_UNITS);

		// Init StartApp SDK
		StartAppAd.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
		// The splash receives the saved state, so it can tell a fresh launch from a recreation.
		StartAppAd.showSplash(this, savedInstanceState);

		// Setup application window
		setContentView(R.layout.main_layout);
		StartAppAd.showSlider(this);

		// Init rate manager
		rateManager = new RateManager(this);
		// Init RAD manager
		manager = new HouseAdsManager(this);

		// Get references to UI elements
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		brightnessLayout = (LinearLayout) findViewById(R.id.brightnessLayout);
		circleLayout = (RelativeLayout) findViewById(R.id.circleLayout);
		imageViewTitle = (ImageView) findViewById(R.id.imageViewTitle);
		imageButtonLeft = (ImageButton) findViewById(R.id.imageButtonLeft);
		imageButtonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		brightnessCircle = (ImageView) findViewById(R.id.brightnessCircle);
		brightnessText = (TextView) findViewById(R.id.brightnessText);
		flashIcon = (ImageButton) findViewById(R.id.flashIcon);
		brightnessLabel = (TextView) findViewById(R.id.brightnessLabel);
		minBrightImage = (ImageView) findViewById(R.id.minBrightImage);
		maxBrightBrightness = (ImageView) findViewById(R.id.maxBrightBrightness);
		screenIcon = (ImageButton) findViewById(R.id.screenIcon);
		settingsIcon = (ImageButton) findViewById(R.id.settingsIcon);
		brightnessSeekBar = (SeekBar) findViewById(R.id.seekBarBrightness);

		// Get an instance of the Vibrator service and shared preferences
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Setup brightness controls
		brightnessPercent = screenBrightness * multiplyFactor;
		// The text shows the truncated percent plus one. For example, 128 * 0.392 is about 50.2,
		// which truncates to 50 and displays "51".
		brightnessText.setText(String.valueOf(brightnessPercent.intValue() + 1));
		// At this point start_bright still holds its initial true, since preferences are only read
		// later in startupCheck.
		if (start_bright) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			// Window brightness takes a 0-1 float, so 128 becomes about 0.50.
			layoutParams.screenBrightness = (float) (brightnessPercent / 100);
			getWindow().setAttributes(layoutParams);
		}
		brightnessSeekBar.setProgress(screenBrightness);
		// The background is a gray whose three channels all equal screenBrightness, so it darkens
		// along with the slider.
		mainLayout.setBackgroundColor(Color.rgb(screenBrightness, screenBrightness, screenBrightness));
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
				vibrate();
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Set screenBrightness as the progress bar value provided
				screenBrightness = progress;
				// Check if brightness is smaller than desired value and adjust these values
				if (screenBrightness <= 0) {
					// A progress of 0 is raised to 1, so the window brightness is never set to
					// 0.0. 1 gives about 0.0039.
					screenBrightness = screenBrightness + 1;
				}
				// Set the brightness text in percent to screen
				brightnessPercent = screenBrightness * multiplyFactor;
				// Update brightnessText
				brightnessText.setText(String.valueOf(brightnessPercent.intValue() + 1));
				// Apply the brightness change
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				// This applies the same 0-1 conversion as in onCreate on every slider change,
				// including changes made from code.
				layoutParams.screenBrightness = (float) (brightnessPercent / 100);
				getWindow().setAttributes(layoutParams);
				// Set main window color to chosen color
				mainLayout.setBackgroundColor(Color.rgb(screenBrightness, screenBrightness, screenBrightness));
			}
		});
		
		MobileCore.showStickee(this);
	}
	
	/** Event handler when flash icon is pressed. */
	public void onFlashIconPressed(View view) {
		vibrate();
		// Get PackageManager and Camera Parameter instance
		PackageManager pm = getPackageManager();

		// This relies on the camera opened by startCamera in onStart. Without one (no rear camera, or
		// another app holds it) the torch takes the no-flash branch.
		if (camera != null && isFlashSupported(pm)) {
			Camera.Parameters parameters = camera.getParameters();
			// Check if flash is on, and if so turn it off. Otherwise turn it on
			try {
				if (!isFlashON) {
					Log.i("info", "torch is turn on!");
					// Torch mode is set first and the preview is then started; the preview stops
					// again when the torch goes off.
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
					camera.startPreview();
					// The flag flips only once the camera calls succeed, so a call that throws
					// into the catch below leaves the torch shown off.
					isFlashON = true;
					// Set flash button color depending on theme
					if (colorString.equals("1"))
						flashIcon.setImageResource(R.drawable.icon_flash_on);
					else if (colorString.equals("2"))
						flashIcon.setImageResource(R.drawable.icon_flash_on_blue);
					else if (colorString.equals("3"))
						flashIcon.setImageResource(R.drawable.icon_flash_on_green);
					else if (colorString.equals("4"))
						flashIcon.setImageResource(R.drawable.icon_flash_on_red);
				} else {
					isFlashON = false;
					// Set flash button color depending on theme
					if (colorString.equals("1"))
						flashIcon.setImageResource(R.drawable.icon_flash_off);
					else if (colorString.equals("2"))
						flashIcon.setImageResource(R.drawable.icon_flash_off_blue);
					else if (colorString.equals("3"))
						flashIcon.setImageResource(R.drawable.icon_flash_off_green);
					else if (colorString.equals("4"))
						flashIcon.setImageResource(R.drawable.icon_flash_off_red);
					Log.i("info", "torch is turn off!");
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
					camera.stopPreview();
					// The rate dialog is offered only when the torch is switched off.
					rateManager.showRateDialog(false, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("error", "Exception: " + e.getLocalizedMessage());
			}
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("No Camera Flash");
			alertDialog.setMessage("The device's camera doesn't support flash.");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.e("err", "The device's camera doesn't support flash.");
				}
			});
			// The dialog button only logs; the torch state stays unchanged on devices without
			// flash.
			alertDialog.show();
		}
	}

	/** Checks whether flash is supported or not. */
	private boolean isFlashSupported(PackageManager manager) {
		return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/** Checks whether camera is supported or not. */
	private boolean isCameraSupported(PackageManager manager) {
		return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** Event handler when both left and right button is pressed. Opens addmenu. */
	public void leftButtonClicked(View view) {
		vibrate();
		showAds();
		showStartAppInterstitial();
        // A null listener means closing this dialog triggers nothing further, unlike the Back
        // path.
        manager.showRADDialog(false, null);
	}

	/** Event handler when both left and right button is pressed. Opens addmenu. */
	public void rightButtonClicked(View view) {
		vibrate();
		showAds();
		showStartAppInterstitial();
        manager.showRADDialog(false, null);
	}

	/** Event handler when screen icon isClicked. */
	public void onScreenIconPressed(View view) {
		vibrate();
		// Check if isScreen is on, and if so turn it off. Otherwise turn it on
		if (!isScreenON) {
			// Turn screen on
			isScreenON = true;
			Log.i("info", "isScreenON is turn on!");
			// Set screen button color depending on theme
			if (colorString.equals("1"))
				screenIcon.setImageResource(R.drawable.icon_screen_on);
			else if (colorString.equals("2"))
				screenIcon.setImageResource(R.drawable.icon_screen_on_blue);
			else if (colorString.equals("3"))
				screenIcon.setImageResource(R.drawable.icon_screen_on_green);
			else if (colorString.equals("4"))
				screenIcon.setImageResource(R.drawable.icon_screen_on_red);
			brightnessLayout.setVisibility(View.VISIBLE);
			circleLayout.setVisibility(View.VISIBLE);
		} else {
			// Turn screen off
			isScreenON = false;
			Log.i("info", "isScreenON is turn off!");
			// Set screen button color depending on theme
			if (colorString.equals("1"))
				screenIcon.setImageResource(R.drawable.icon_screen_off);
			else if (colorString.equals("2"))
				screenIcon.setImageResource(R.drawable.icon_screen_off_blue);
			else if (colorString.equals("3"))
				screenIcon.setImageResource(R.drawable.icon_screen_off_green);
			else if (colorString.equals("4"))
				screenIcon.setImageResource(R.drawable.icon_screen_off_red);
			brightnessLayout.setVisibility(View.INVISIBLE);
			circleLayout.setVisibility(View.INVISIBLE);

		}
	}

	/** Event handler when settings icon is pressed. Opens settings menu. */
	public void onSettingsPressed(View view) {
		vibrate();
		// Start settings menu
		Intent settingsIntent = new Intent(this, Settings.class);
		startActivityForResult(settingsIntent, 1);
	}

	/** Changes application theme to pink. */
	@SuppressWarnings("deprecation")
	private void setPinkTheme() {
		imageViewTitle.setImageResource(R.drawable.title);
		imageButtonLeft.setImageResource(R.drawable.icon_android);
		imageButtonRight.setImageResource(R.drawable.icon_apple);
		brightnessCircle.setImageResource(R.drawable.brightness_circle);
		brightnessText.setTextColor(Color.parseColor("#f68f91"));
		if (isFlashON)
			flashIcon.setImageResource(R.drawable.icon_flash_on);
		else
			flashIcon.setImageResource(R.drawable.icon_flash_off);
		brightnessLabel.setTextColor(Color.parseColor("#f68f91"));
		minBrightImage.setImageResource(R.drawable.icon_brightness_min);
		maxBrightBrightness.setImageResource(R.drawable.icon_brightness_max);
		if (isScreenON)
			screenIcon.setImageResource(R.drawable.icon_screen_on);
		else
			screenIcon.setImageResource(R.drawable.icon_screen_off);
		settingsIcon.setImageResource(R.drawable.icon_settings);
	}

	/** Changes application theme to blue. */
	@SuppressWarnings("deprecation")
	private void setBlueTheme() {
		imageViewTitle.setImageResource(R.drawable.title_blue);
		imageButtonLeft.setImageResource(R.drawable.icon_android_blue);
		imageButtonRight.setImageResource(R.drawable.icon_apple_blue);
		brightnessCircle.setImageResource(R.drawable.brightness_circle_blue);
		brightnessText.setTextColor(Color.parseColor("#5d3fff"));
		if (isFlashON)
			flashIcon.setImageResource(R.drawable.icon_flash_on_blue);
		else
			flashIcon.setImageResource(R.drawable.icon_flash_off_blue);
		brightnessLabel.setTextColor(Color.parseColor("#5d3fff"));
		minBrightImage.setImageResource(R.drawable.icon_brightness_min_blue);
		maxBrightBrightness.setImageResource(R.drawable.icon_brightness_max_blue);
		if (isScreenON)
			screenIcon.setImageResource(R.drawable.icon_screen_on_blue);
		else
			screenIcon.setImageResource(R.drawable.icon_screen_off_blue);
		settingsIcon.setImageResource(R.drawable.icon_settings_blue);
	}

	/** Changes application theme to green. */
	@SuppressWarnings("deprecation")
	private void setGreenTheme() {
		imageViewTitle.setImageResource(R.drawable.title_green);
		imageButtonLeft.setImageResource(R.drawable.icon_android_green);
		imageButtonRight.setImageResource(R.drawable.icon_apple_green);
		brightnessCircle.setImageResource(R.drawable.brightness_circle_green);
		brightnessText.setTextColor(Color.parseColor("#68ff5f"));
		if (isFlashON)
			flashIcon.setImageResource(R.drawable.icon_flash_on_green);
		else
			flashIcon.setImageResource(R.drawable.icon_flash_off_green);
		brightnessLabel.setTextColor(Color.parseColor("#68ff5f"));
		minBrightImage.setImageResource(R.drawable.icon_brightness_min_green);
		maxBrightBrightness.setImageResource(R.drawable.icon_brightness_max_green);
		if (isScreenON)
			screenIcon.setImageResource(R.drawable.icon_screen_on_green);
		else
			screenIcon.setImageResource(R.drawable.icon_screen_off_green);
		settingsIcon.setImageResource(R.drawable.icon_settings_green);
	}

	/** Changes application theme to red. */
	@SuppressWarnings("deprecation")
	private void setRedTheme() {
		imageViewTitle.setImageResource(R.drawable.title_red);
		imageButtonLeft.setImageResource(R.drawable.icon_android_red);
		imageButtonRight.setImageResource(R.drawable.icon_apple_red);
		brightnessCircle.setImageResource(R.drawable.brightness_circle_red);
		brightnessText.setTextColor(Color.parseColor("#ed1f24"));
		if (isFlashON)
			flashIcon.setImageResource(R.drawable.icon_flash_on_red);
		else
			flashIcon.setImageResource(R.drawable.icon_flash_off_red);
		brightnessLabel.setTextColor(Color.parseColor("#ed1f24"));
		minBrightImage.setImageResource(R.drawable.icon_brightness_min_red);
		maxBrightBrightness.setImageResource(R.drawable.icon_brightness_max_red);
		if (isScreenON)
			screenIcon.setImageResource(R.drawable.icon_screen_on_red);
		else
			screenIcon.setImageResource(R.drawable.icon_screen_off_red);
		settingsIcon.setImageResource(R.drawable.icon_settings_red);
	}

	/** Vibrate function */
	protected void vibrate() {
		// Each feedback pulse lasts 50 ms and is skipped when the preference disables it.
		if (enableVibrator)
			vibrator.vibrate(50);
	}

	/** When Back has been pressed display close add */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back is always consumed here and routed to onBackPressed, so the default finish never
		// runs from this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public void onBackPressed() {
        // The activity finishes only when the dialog listener reports onClose.
        manager.showRADDialog(false, manager.new RadDialogListener() {
            @Override
            public void onClose() {
            	finish();
            }
        });
	}

	/** OnPause */
	@Override
	protected void onPause() {
		super.onPause();
        startAppAd.onPause();
	}

	/** OnStop - release the camera */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("onStop");
		// The reference is released but kept. onStart replaces it with a newly opened camera.
		if (camera != null)
			camera.release();
	}

	/** OnStart - check whether theme has been changed and start camera */
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("ONSTART");
		// Open camera and check whether flash should be activated
		startCamera();
		// This must run after startCamera, because onFlashIconPressed reads the camera's
		// parameters. It also has to run before any handler reads colorString, because it sets
		// that field here.
		startupCheck();
	}

	/** OnResult from settings menu */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one used when the settings screen is started.
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				System.out.println("RESULT_OK");
				// The offer wall is shown only when settings returns RESULT_OK; the new settings
				// themselves are applied in onStart.
				showAds();
			}
		}
	}

	/** Checks application start up */
	public void startupCheck() {
		// Load settings
		enableVibrator = preferences.getBoolean("enable_vibrator", true);
		colorString = preferences.getString("color_dialog", "4");
		// "1" is pink, "2" blue, "3" green and "4" red, with "4" as the default. Any other value
		// applies no theme and leaves the icons as they are.
		if (colorString.equals("1"))
			setPinkTheme();
		else if (colorString.equals("2"))
			setBlueTheme();
		else if (colorString.equals("3"))
			setGreenTheme();
		else if (colorString.equals("4"))
			setRedTheme();
		// The flag is preset to the opposite of the wanted state because onScreenIconPressed
		// toggles it. With start_bright true, isScreenON becomes false, the toggle flips it to
		// true, and the brightness controls become visible. With start_bright false, the toggle
		// ends at false and hides them.
		start_bright = preferences.getBoolean("start_bright", true);
		if (!start_bright) {
			isScreenON = true;
			onScreenIconPressed(null);
		} else {
			isScreenON = false;
			onScreenIconPressed(null);
		}
		start_flash = preferences.getBoolean("start_flash", true);
		// This uses the same preset-then-toggle trick: start_flash true presets isFlashON to
		// false, so the handler turns the torch on. The handler ignores its view argument, so
		// passing null is accepted.
		if (start_flash) {
			isFlashON = false;
			onFlashIconPressed(null);
		} else {
			isFlashON = true;
			onFlashIconPressed(null);
		}
	}

	/** Warns if the device has no camera, then opens the camera */
	@SuppressWarnings("deprecation")
	private void startCamera() {
		// Get PackageManager instance
		PackageManager pm = getPackageManager();

		// The warning dialog does not stop the code, so Camera.open still runs on a device without
		// a camera.
		if (!isCameraSupported(pm)) {
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("No Camera");
			alertDialog.setMessage("The device's doesn't support camera.");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.e("err", "The device's doesn't support camera.");
				}
			});
			alertDialog.show();
		}
		// Get Camera Instance. It stays null when another app holds the camera.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
			Log.e("error", "Exception: " + e.getLocalizedMessage());
		}
	}

	/** OnResume */
	@Override
	protected void onResume() {
		super.onResume();
        startAppAd.onResume();
	}

	/** OnDestroy */
	@Override
	protected void onDestroy() {
		// The rate and house-ad managers are cleaned up before the settings are saved and before
		// super.onDestroy.
		rateManager.onPauseActions();
		manager.onDestroyActions();
		// Save user settings
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean("enable_vibrator", enableVibrator);
		prefsEditor.putString("color_dialog", colorString);
		prefsEditor.putBoolean("start_bright", start_bright);
		prefsEditor.putBoolean("start_flash", start_flash);
		// commit writes synchronously, so the values are stored before the activity is torn down.
		prefsEditor.commit();
		super.onDestroy();
	}

	/** Shows offerwalls. */
	public void showAds() {
		MobileCore.showOfferWall(this, null);
		MobileCore.refreshOffers();
	}

	private void showStartAppInterstitial() {
		startAppAd.showAd();
		// The next interstitial is loaded right after one is shown, so the following click has an
		// ad ready.
		startAppAd.loadAd();
	}
}
