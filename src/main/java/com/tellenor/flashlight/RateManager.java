/*
 * Decides whether to ask the user to rate the app and shows that request as a dialog over
 * MainActivity. Each constructor call raises a persisted launch count. showRateDialog then checks
 * network state, that count and a stored rated flag, in that order, and on a failed check either
 * finishes the activity (onExit) or calls showAds. A one-second Timer hopping to the UI thread
 * unlocks the dialog's left button, and onPauseActions removes the dialog and stops the timer.
 */
package com.tellenor.flashlight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RateManager {	
	/**
	 * Keys in the default shared preferences; the launch count survives restarts, and the rated
	 * flag, once true, keeps the dialog from ever showing again.
	 */
	private static final String PREFS_LAUNCH_COUNT = "prefslaunchcount";
	private static final String PREFS_GIVED_RATING = "prefsgivedrating";
	private int launchCounter=0;
	private int waitCounter=0;
	private MainActivity activity;
	public static final String TAG = "RateManager";
	private SharedPreferences preferences;
	private Dialog rateDialog;
	private Timer timer=null;
	
	public RateManager(MainActivity activity) {
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		launchCounter = preferences.getInt(PREFS_LAUNCH_COUNT, 0);
		// Incremented before saving, so the first run stores 1 and the launch check below passes
		// only from the third construction on (count 3).
		launchCounter++;
		preferences.edit().putInt(PREFS_LAUNCH_COUNT,launchCounter).commit(); // Write the value.
		Log.i(TAG, "launchCounter: " + launchCounter);
	}

	public void showRateDialog(final boolean onExit,final boolean showAds) {
		Log.i(TAG, "showRateDialog");
		
		if (!isOnline()) {
			Log.i(TAG, "condition isOnline failed");
			if (onExit) {
				activity.finish();
			}
			return;
		}
		
		if (launchCounter < 3) {
			Log.i(TAG, "condition launch counter false: " + launchCounter);
			if (onExit) {
				activity.finish();
			} else if (showAds) {
				activity.showAds();
			}
			return;
		}

		if (preferences.getBoolean(PREFS_GIVED_RATING, false)) {
			Log.i(TAG, "already rated");
			if (onExit) {
				activity.finish();
			} else if (showAds) {
				activity.showAds();
			}
			return;
		}

		// Not cancelable by back or an outside touch, so the two buttons are the only way out and
		// each of them cancels the dialog itself.
		rateDialog = new Dialog(new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
		rateDialog.setContentView(R.layout.rate_dialog);
		rateDialog.setCancelable(false);
		rateDialog.setCanceledOnTouchOutside(false);
		rateDialog.getWindow().getAttributes().dimAmount=0.6f;
		rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final TextView dialogDescTextView = (TextView)rateDialog.findViewById(R.id.dialog_text);
		dialogDescTextView.setText("We are giving you this app for free.\nWould you like to help us and rate/+1 this app?");

		rateDialog.show();

		final Button leftButton = (Button)rateDialog.findViewById(R.id.button_dialog_left);
		leftButton.setText("Later");
		final Button rightButton = (Button)rateDialog.findViewById(R.id.button_dialog_right);
		rightButton.setText("Rate App");
		
		// Starting at 0 means the first tick, which runs at once (delay 0), unlocks the button; a
		// start of 3 would show "Wait: 2s", "Wait: 1s", "Wait: 0s" over three ticks and unlock on
		// the fourth.
		waitCounter = 0;
		leftButton.setEnabled(false);
		
		// Counts down once per second, then enables the "Not now" button
		timer = new Timer("RateWaitTimer");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer ticks run on the timer's own thread, so view changes are posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (waitCounter==0){
							leftButton.setEnabled(true);
							leftButton.setText("Not now");
							leftButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.i(TAG, "left click");
									rateDialog.cancel();
									if (onExit) {
										activity.finish();
									} else if (showAds) {
										activity.showAds();
									}
								}
							});
							// Stops further ticks once the button is live; the listener is set
							// only here, so the button has none while disabled.
							timer.cancel();
						}else {
							waitCounter-=1;
							leftButton.setText("Wait: "+waitCounter+"s");
						}
					}
				});
			}

		}, 0, 1000);

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "right click");
				SharedPreferences.Editor prefsEditor = preferences.edit();
				// The flag is saved before the store is opened, so the dialog stays off even if no
				// app handles the link or launching throws.
				prefsEditor.putBoolean(PREFS_GIVED_RATING, true);
				prefsEditor.commit();
				try {
					// Start an intent to launch market:details for our application on Google Play
					Intent candidate = new Intent(Intent.ACTION_VIEW);
					candidate.setData(Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName().trim()));
					// Try to start the activity if the candidate is not null, meaning it should exist...
					if (candidate.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(candidate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}  
				rateDialog.cancel();
				if (onExit) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * True when a network is connected or still connecting; a null active network counts as
	 * offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Meant for the activity's pause; both fields stay set afterwards, and the next showRateDialog
	 * call replaces them with a new dialog and timer.
	 */
	public void onPauseActions(){
		if (rateDialog!=null && rateDialog.isShowing()){
			rateDialog.dismiss();
			Log.i(TAG, "rateDialog dismiss");
		}
		if (timer!=null){
			timer.cancel();
			Log.i(TAG, "timer interrupt");
		}
	}
}
