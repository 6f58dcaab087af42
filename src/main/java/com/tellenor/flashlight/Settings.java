/*
 * Settings screen built from the preferences XML resource, with click handlers that open the store
 * listing and a share chooser. While in the foreground it listens to the default shared
 * preferences and sets its result to RESULT_OK when certain keys change, so the activity that
 * started it can tell settings were edited. The listener is registered in onResume and removed in
 * onPause, so edits made while this screen is paused are not reported.
 */
package com.tellenor.flashlight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Load the settings from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// The key must exist in the preferences resource, since the result is used without a null
		// check.
		Preference prefrate = findPreference("prefrate");
		prefrate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					Toast.makeText(Settings.this, "Thanks for rating us ;)", Toast.LENGTH_LONG).show();
					Intent candidate = new Intent(Intent.ACTION_VIEW);
					candidate.setData(Uri.parse(getResources().getString(R.string.market_link)));
					// Try to start the activity if the candidate is not null, meaning it should exist...
					if (candidate.resolveActivity(getPackageManager()) != null) {
						startActivity(candidate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}  
				// Returning true marks the click as handled.
				return true;                
			}                 
		});
		Preference prefshare = findPreference("prefshare");
		prefshare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					// Create the text message with a string  
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);  
					sharingIntent.setType("text/plain");  
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
					String shareBody = "Hey, check out this cool app: "+getResources().getString(R.string.http_market_link);

					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);  
					// The chooser lets the user pick any app that accepts plain text; the subject
					// is the app name and the body ends with the web store link.
					startActivity(Intent.createChooser(sharingIntent,"Share via"));
				}catch(Exception e){
					e.printStackTrace();
				}  
				return true;                
			}                 
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each of these keys sets the same empty RESULT_OK intent; keys not listed here leave the
		// result as it was.
		if(key.equals("start_bright")) {
			setResult(RESULT_OK, new Intent());
		}
		if(key.equals("start_flash")) {
			setResult(RESULT_OK, new Intent());
		}
		if(key.equals("enable_vibrator")) {
			setResult(RESULT_OK, new Intent());
		}
		if(key.equals("color_dialog")) {
			// The cast requires that color_dialog is declared as an ImageListPreference; its entry
			// and value are only logged.
			ImageListPreference listPreference = (ImageListPreference) findPreference("color_dialog");
			CharSequence currText = listPreference.getEntry();
	        String currValue = listPreference.getValue();
			System.out.println("currValue: "+currValue+" currText: "+currText);

			setResult(RESULT_OK, new Intent());
		}

		// Re-attach the rate link click handler
		Preference myPref = findPreference("prefrate");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					Toast.makeText(Settings.this, "Thanks for rating us ;)", Toast.LENGTH_LONG).show();
					Intent candidate = new Intent(Intent.ACTION_VIEW);
					candidate.setData(Uri.parse(getResources().getString(R.string.market_link)));
					// Try to start the activity if the candidate is not null, meaning it should exist...
					if (candidate.resolveActivity(getPackageManager()) != null) {
						startActivity(candidate);
					}
				}catch(Exception e){
					e.printStackTrace();
				}  
				return true;                
			}                 
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Uses the field set in onCreate, which always runs before onResume.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}


}
