/*
 * Stand-in for the MobileCore ad SDK, which is an ad service and not rebuilt here. It holds only
 * the members that MainActivity calls; each call logs one line and nothing goes to the network.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

public class MobileCore {
	private static final String TAG = "MobileCore";

	public enum LOG_TYPE { PRODUCTION }

	public enum AD_UNITS { ALL_UNITS }

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS adUnits) {
		Log.i(TAG, "init " + devHash);
	}

	public static void showStickee(Activity activity) {
		Log.i(TAG, "showStickee");
	}

	public static void showOfferWall(Activity activity, Object callback) {
		Log.i(TAG, "showOfferWall");
	}

	public static void refreshOffers() {
		Log.i(TAG, "refreshOffers");
	}
}
