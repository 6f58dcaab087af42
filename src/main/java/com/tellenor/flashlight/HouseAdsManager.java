/*
 * Fetches an XML list of apps to promote, keeps it in shared preferences, and shows those apps in
 * a rotating banner and in a dialog that opens the store page. The constructor raises a stored
 * launch counter and starts DownloadXmlTask. That task fills appsToBePromoted either from the
 * cached JSON, when the list's increment attribute matches the stored one, or from the XML app
 * entries. It then sets doPromotion when this package is named in the list and clears processing.
 * showRADDialog and showBanner each start a thread that waits for processing to fall, then pick
 * apps through getAppObject. onDestroyActions stops that work and writes the list back to the
 * cache.
 */
package com.tellenor.flashlight;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HouseAdsManager 
{
	public static final String TAG = "HouseAdsManager";
	/**
	 * Preference key for the count of constructions; showBanner hides the banner whenever this
	 * count is even.
	 */
	private static final String PREFS_LAUNCH_COUNT_INHOUSE = "prefslaunchcountinhouse";
	/**
	 * The cache is stored under this key as a JSON object whose KEY_JSON_ARRAY array holds one
	 * AppObject.toString string per app.
	 */
	public static final String PREFS_KEY_APPS_LIST = "prefskeyappslist";
	public static final String KEY_JSON_ARRAY = "keyjsonarray";
	/**
	 * Holds the increment attribute of the last list seen; "-1" is written when a download is cut
	 * short, so no real attribute can match it and the cache is skipped.
	 */
	public static final String PREFS_LIST_INCREMENT = "prefslistincrement";
	public static final String PREFS_SHOWED_RAD = "prefsshowedrad";
	
	/**
	 * Shared by the download thread, the UI thread and the timer; a CopyOnWriteArrayList iterates
	 * over a snapshot, so getAppObject and saveDataToCache do not throw
	 * ConcurrentModificationException while entries are added.
	 */
	private List<AppObject> appsToBePromoted = null;
	
	/**
	 * Set only in onPostExecute, when this app's package appears in the list's promoting
	 * attribute.
	 */
	private boolean doPromotion = false;
	/**
	 * Stays true until the download ends, fails or is cancelled; the dialog and banner threads
	 * poll it before doing anything.
	 */
	private boolean processing = true;

	private MainActivity activity;
	private SharedPreferences preferences;
	private Dialog radDialog;
	/**
	 * The app currently in the banner; the dialog tries to pick a different one, and each banner
	 * refresh tries to move away from it.
	 */
	private AppObject bannerAppShown = null;
	/**
	 * The app shown in the dialog; showAppAd reads its package for the store link.
	 */
	private AppObject radAppShown = null;
	
	private Thread radThread;
	private Thread bannerThread;
	/**
	 * Both values are in milliseconds and are passed to Timer.schedule as period and first delay.
	 */
	protected static final long BANNER_REFRESH_INTERVAL = 45000;
	protected static final long BANNER_SHOW_DELAY = 1000;
	private Timer timer = null;
	/**
	 * Holds the value after this launch's increment, so the first launch is 1 and shows the
	 * banner.
	 */
	private int launchCounter = 0;
	private AsyncTask<String, Void, String> downloadXmlTask;
	
	/**
	 * The ten parts are joined in order, part 1 through part 10, to form the feed address passed
	 * to DownloadXmlTask.
	 */
	private String urlPart1 = "ht";
	private String urlPart2 = "tp:";
	private String urlPart3 = "//ho";
	private String urlPart4 = "use";
	private String urlPart5 = "ads.e";
	private String urlPart6 = "xam";
	private String urlPart7 = "ple";
	private String urlPart8 = "/";
	private String urlPart9 = "promo";
	private String urlPart10 = "/list.xml";
	
	private boolean isDebugLoggingActive = false; //IMPORTANT: set to false for production!
	
	/**
	 * The counter is read, raised and committed before the download starts, so showBanner always
	 * sees this launch's value. The task starts at once, while processing is already true, so any
	 * thread started later waits for it.
	 */
	public HouseAdsManager(MainActivity activity)
	{
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		launchCounter = preferences.getInt(PREFS_LAUNCH_COUNT_INHOUSE, 0);
		launchCounter++;
		preferences.edit().putInt(PREFS_LAUNCH_COUNT_INHOUSE, launchCounter).commit();
		appsToBePromoted = new CopyOnWriteArrayList<AppObject>();
	
		processing = true;
		logMessage("processing = true");
		logMessage("URL IS: " + urlPart1+urlPart2+urlPart3+urlPart4+urlPart5+urlPart6+urlPart7+urlPart8+urlPart9+urlPart10);
		// Parse the  XML feed from network
    	downloadXmlTask = new DownloadXmlTask().execute(urlPart1+urlPart2+urlPart3+urlPart4+urlPart5+urlPart6+urlPart7+urlPart8+urlPart9+urlPart10);
		
	}
	
	/**
	 * Writes to both logcat and standard output, but only while isDebugLoggingActive is true.
	 */
	public void logMessage(String txt)
    {
		if(isDebugLoggingActive)
		{
	    	Log.d(TAG,txt);
			System.out.println(TAG + " " + txt );
		}
    }
	
	/**
	 * One promoted app. toString produces the semicolon form that saveDataToCache stores and
	 * restoreAppObject splits back. Images are held both as bitmaps and as Base64 PNG strings;
	 * only the strings and plain fields survive serialization, as the bitmaps and drawables are
	 * transient.
	 */
	public class AppObject implements Serializable
	{
		private static final long serialVersionUID = -2759313070958055810L;
		private String appName;
		private String banner;
		private String icon;
		private String apppackage;
		private String description;
		private String priority;
		/**
		 * Rotation counter: getAppObject picks the lowest marker and then raises it, so a lower
		 * value means the app is shown sooner.
		 */
		private int marker = 0;
		private boolean alreadyShown = false;
		private String iconBitmapData = null;
		private String bannerBitmapData = null;
		
		private transient Drawable bannerDrawable = null;
		private transient Bitmap bannerBitmap = null;
		private transient Drawable iconDrawable = null;
		private transient Bitmap iconBitmap = null;
		
		/**
		 * Every value arrives as a string because restoreAppObject passes split pieces straight
		 * through; _marker must parse as an int or NumberFormatException is thrown. With null
		 * image data the images are downloaded here, so construction does network I/O and is only
		 * called from doInBackground.
		 */
		public AppObject(String _appName, String _banner, String _icon, String _apppackage,
				String _description, String _priority, String _marker, String _alreadyShown,
				String _iconBitmapData, String _bannerBitmapData)
		{
			appName = _appName;
			banner = _banner;
			icon = _icon;
			apppackage = _apppackage;
			description = _description;
			priority = _priority;
			marker = Integer.valueOf(_marker);
			alreadyShown = Boolean.parseBoolean(_alreadyShown);
			
			// Cached data is decoded and then re-encoded, so the stored string always matches the
			// bitmap in memory; if decoding gives null, the string becomes null too.
			if(_iconBitmapData != null)
			{
				iconBitmap = convertStringToBitmap(_iconBitmapData);
				iconBitmapData = convertBitmapToString(iconBitmap);
			}
			else 
			{
				iconBitmap = bitmapFromURL(icon);
				iconBitmapData = convertBitmapToString(iconBitmap);
			}
			
			if(_bannerBitmapData != null)
			{
				bannerBitmap = convertStringToBitmap(_bannerBitmapData);
				bannerBitmapData = convertBitmapToString(bannerBitmap);
			}
			else 
			{
				bannerBitmap = bitmapFromURL(banner);
				bannerBitmapData = convertBitmapToString(bannerBitmap);
			}
			
			logMessage("NEW APP: " + appName + " alreadyShown: " + alreadyShown);
		}
	
		/**
		 * Field order is fixed: restoreAppObject reads the first four pieces from the front and
		 * the last five from the back. A null image string is written as the text "null".
		 */
		public String toString()
		{
		    return
		    		appName+";"+
		    		banner+";"+
		    		icon+";"+
		    		apppackage+";"+
		    		description+";"+
		    		priority+";"+
		    		String.valueOf(marker)+";"+
		    		String.valueOf(alreadyShown)+";"+
		    		iconBitmapData+";"+
		    		bannerBitmapData;
		}
		
		/**
		 * Two entries count as equal when their package names match, whatever their other fields,
		 * so the same package listed twice compares equal.
		 */
		@Override
		public boolean equals(Object object) 
		{
		    	boolean sameSame = false;

		    	if (object != null && object instanceof AppObject)
		    	{
		    		String otherPackage = ((AppObject) object).getApppackage();
		    		if(getApppackage() == null ? otherPackage == null : getApppackage().equals(otherPackage))
		    			sameSame = true;
		    		else
		    			sameSame = false;
		    	}

		    return sameSame;
		}
		
		/** This is in essence a getter method for appName **/
	 	public String getAppName()
	 	{ 
	 		return appName;
	 	}
	 	/**
	 	 * Each call wraps the stored bitmap in a new drawable using the activity's resources; the
	 	 * field only keeps the latest one.
	 	 */
	 	public Drawable getBannerDrawable()
	 	{
	 		bannerDrawable = new BitmapDrawable(activity.getResources(), bannerBitmap);
	 		return bannerDrawable; 
	 	}
	 	public Drawable getIconDrawable()
	 	{
	 		iconDrawable = new BitmapDrawable(activity.getResources(), iconBitmap);
	 		return iconDrawable; 
	 	}
	 	public String getApppackage()
	 	{ 
	 		return apppackage;
	 	}
	 	public String getDescription() 
		{
			return description;
		}
		public String getPriority()
		{
			return priority;
		}
		public int getMarker()
		{
			return marker;
		}
		public void setMarker(int mark)
		{
			marker = mark;
		}
		
		public void setAlreadyShown(boolean val) 
		{
			alreadyShown = val;
		}
		public boolean isAlreadyShown()
		{
			return alreadyShown;
		}
		
		/**
		 * Downloads image from URL and returns Bitmap
		 */
		private Bitmap bitmapFromURL( String url) 
		{
			Bitmap bitmap;
			HttpURLConnection urlConnection = null;
			try {
				 logMessage("DOWNLOADING FROM URL: " + url );
				 URL connection = new URL( url);
				 urlConnection = (HttpURLConnection) connection.openConnection();
				 urlConnection.setRequestProperty("User-agent", "Mozilla/4.0");
				 urlConnection.connect();
				 InputStream in = urlConnection.getInputStream();
				 bitmap = BitmapFactory.decodeStream(in);
				 in.close();
				 urlConnection.disconnect();
				           
			} catch (Exception e) {
				e.printStackTrace();
				logMessage("No Internet: " + e.getLocalizedMessage());
				if (urlConnection != null)
					urlConnection.disconnect();
				bitmap = null;
			}
	 
			return bitmap;
		}
		
		/**
		 * PNG is lossless, so the quality argument has no effect on the output bytes.
		 */
		private String convertBitmapToString(Bitmap data)
		{
			//An image that could not be had is kept as null
			if(data == null)
				return null;
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			data.compress(Bitmap.CompressFormat.PNG, 90, bao);
			return Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
		}
		
		/**
		 * Inverse of convertBitmapToString; BitmapFactory returns null when the bytes are not an
		 * image.
		 */
		private Bitmap convertStringToBitmap(String data)
		{
			byte[] dataArray = Base64.decode(data,Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(dataArray, 0, dataArray.length);
		}
	}
	
	/**
	 * Runs the download and parse in the background; promotingApps is filled there and read by
	 * onPostExecute on the UI thread.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Read from the list tag's first attribute and compared with the stored
		 * PREFS_LIST_INCREMENT.
		 */
		private String incrementAttribute = null;
		private String promotingApps = null;	
		private HttpURLConnection connection = null;
	    private InputStream is = null;
		
		@Override
		protected String doInBackground(String... urls) 
		{
			try 
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				try {
					connection = (HttpURLConnection) new URL(urls[0]).openConnection();
					connection.setReadTimeout(10000 /* milliseconds */);
					connection.setConnectTimeout(15000 /* milliseconds */);
					// Set the Content-Type header
					connection.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
					connection.connect();
				    is = connection.getInputStream(); 
				} catch (Exception e) {
					logMessage("Cannot establish a connection: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
				
				// The stream is non-null only if connecting and opening input both succeeded;
				// otherwise the connection error path is taken.
				if(connection != null && is != null)
				{
					parser.setInput(new InputStreamReader(is));
					// Loop through each event
					while (parser.next() != XmlPullParser.END_TAG) 
					{
						// A cancelled task never reaches onPostExecute, so processing is cleared
						// here or the waiting threads would never leave their loops.
						if(isCancelled())
						{
							logMessage("doInBackground isCancelled BREAK");
							processing = false;
							break;
						}
				    	
				    	if (parser.getEventType() == XmlPullParser.START_TAG) 
				        {
				            String tagName = parser.getName();
				            //If the tag is list then proceed...
				            if (tagName.equals("list")) 
				            {
				            	// Attributes are read by position: the first is the list increment
				            	// and the second a comma-separated list of package names that may
				            	// show promotions.
				            	incrementAttribute = parser.getAttributeValue(0);
				            	promotingApps = parser.getAttributeValue(1);
				            	
				            	// Example: stored "3" and attribute "3" with a readable cache
				            	// returns early with the cached apps. promotingApps is already
				            	// set, so onPostExecute still decides doPromotion. With stored
				            	// "-1" or a failed cache load, parsing continues.
				            	String lastIncrement = preferences.getString(PREFS_LIST_INCREMENT, "-1");
				            	if(lastIncrement.equals(incrementAttribute) && loadDataFromCache())
				            	{
				            		logMessage("USING CACHE DATA" );
				            		return "USING CACHE DATA";
				            	}
				            	else 
				            	{
				            		// The new increment is committed before the app entries are
				            		// parsed; onDestroyActions resets it to "-1" if the task is
				            		// still running then.
				            		preferences.edit().putString(PREFS_LIST_INCREMENT, incrementAttribute).commit();
				            	}
				            }
				            // Check to see if we're at the starting point of a particular AppObject.
				            if (tagName.startsWith("app")) 
				            {
				            	AppObject appob = readApp(parser,tagName);
				                // Entries are appended in document order, which is also the tie
				                // order used by getAppObject; duplicates are kept.
				                appsToBePromoted.add(appob);
				            }
				        }
				        // Otherwise, we're somewhere else in the document
				        else 
				        {
				            continue;
				        }
				    }
					logMessage("USING SERVER DATA" );
					return "USING SERVER DATA";
				}
				else
				{
					logMessage("Connection Error" );
					// Cleared here as well as in onPostExecute; in this case promotingApps is
					// still null, so doPromotion stays false.
					processing = false;
					return "Connection Error";
				}
			
			} catch (Exception e) {
				logMessage("err: " + e.getLocalizedMessage() );
				e.printStackTrace();
				// An XML or I/O error still leads to onPostExecute, which clears processing; apps
				// parsed before the error remain in the list.
				return"xml_error";
			} finally {
				//Closes the stream and the connection on every path, the cache and error returns included
				try {
					if (is != null) 
					    is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) 
				    connection.disconnect();
			}
			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// The result string is ignored; only promotingApps matters. Example: "com.a, com.b"
			// splits into "com.a" and " com.b"; both are trimmed before comparison, so a package
			// of com.b sets doPromotion.
			if(promotingApps != null)
			{
				String [] listOfPromotingApps = promotingApps.split(",");
				for(String temp : listOfPromotingApps)
				{
					logMessage("listOfPromotingApps " + temp.trim() );
					 if(activity.getApplicationContext().getPackageName().trim().equals(temp.trim()))
					 {
						 doPromotion = true;
						 logMessage("doPromotion = true" );
					 }
				}
				processing = false;
				logMessage("processing = false");
			}
			else 
			{
				logMessage("promotingApps = null");
				processing = false;
			}
			
		}
		
		/**
		 * Clears the list before restoring so server entries are never mixed in. It returns false,
		 * with the list empty, when nothing is stored or the JSON cannot be read.
		 */
		private boolean loadDataFromCache()
	    {
			logMessage("loadDataFromCache");
			String jsonString = preferences.getString(PREFS_KEY_APPS_LIST, null);
			if(jsonString != null)
			{
				try	{
					JSONObject json = new JSONObject(jsonString);
					JSONArray jsonArray = json.getJSONArray(KEY_JSON_ARRAY);
					int numStrings = jsonArray.length();
					appsToBePromoted.clear();
					for(int i = 0 ; i < numStrings ; i++)
					{
						// Each element is one AppObject.toString string, written by
						// saveDataToCache.
						String jsonStringValue = (String) jsonArray.get(i);
						restoreAppObject(jsonStringValue);
					}
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			appsToBePromoted.clear();
			return false;
	    }
		
		/**
		 * Rebuilds an entry from its toString form and appends it; its stored images are decoded
		 * instead of downloaded.
		 */
		private void restoreAppObject(String jsonStringValue)
		{
			String[] dataArray = jsonStringValue.split(";");
			//A description with semicolons takes every piece between the first four fields and the last five
			int tail = dataArray.length - 5;
			logMessage("RESTORING: " + dataArray[0] + " " + dataArray[tail + 2]);
			AppObject appObject = new AppObject(
					dataArray[0], //appname
					dataArray[1], //banner
					dataArray[2], //icon
					dataArray[3], //apppackage
					TextUtils.join(";", Arrays.copyOfRange(dataArray, 4, tail)), //description
					dataArray[tail], //priority
					dataArray[tail + 1], //marker
					dataArray[tail + 2],  //alreadyShown
					dataArray[tail + 3], //iconbitmap
					dataArray[tail + 4] //bannerbitmap
					);
			appsToBePromoted.add(appObject);
		}
		// Parses the app data, looking for individual entries by type (name, banner, icon, etc..)
		private AppObject readApp(XmlPullParser parser, String appIndex) throws XmlPullParserException, IOException 
		{
			// Throws unless the parser sits on the start tag named appIndex. Child fields that are
			// absent stay null; an empty child such as an empty description tag gives "" because
			// next() returns END_TAG at once.
			parser.require(XmlPullParser.START_TAG, "", appIndex);
		    String appName = null;
		    String banner = null;
		    String icon = null;
		    String apppackage = null;
		    String description = null;
		    String priority = null;
		    while (parser.next() != XmlPullParser.END_TAG) 
		    {
		        if (parser.getEventType() != XmlPullParser.START_TAG) 
		        {
		            continue;
		        }
		        String name = parser.getName();
		        
		        // Starts by looking for the specific tag
		        if (name.equals("name")) {
		            parser.require(XmlPullParser.START_TAG, "", "name");
		            appName = "";
		            // With text present, nextTag moves to the closing tag; the require after it
		            // confirms the parser ends on that field's end tag.
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	appName = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "name");  
		        } 
		        else if (name.equals("banner")) 
		        {
		            parser.require(XmlPullParser.START_TAG, "", "banner");
		            banner = "";
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	banner = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "banner");
		        } 
		        else if (name.equals("icon")) 
		        {
		            parser.require(XmlPullParser.START_TAG, "", "icon");
		            icon = "";
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	icon = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "icon");
		        }
		        else if (name.equals("package")) 
		        {
		            parser.require(XmlPullParser.START_TAG, "", "package");
		            apppackage = "";
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	apppackage = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "package");
		        }
		        else if (name.equals("description")) 
		        {
		            parser.require(XmlPullParser.START_TAG, "", "description");
		            description = "";
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	description = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "description");
		        }
		        else if (name.equals("priority")) 
		        {
		            parser.require(XmlPullParser.START_TAG, "", "priority");
		            priority = "";
		            if (parser.next() == XmlPullParser.TEXT) 
		            {
		            	priority = parser.getText();
		                parser.nextTag();
		            }
		            parser.require(XmlPullParser.END_TAG, "", "priority");
		        }
		        else 
		        {
		            // Unknown children are skipped whole, so their inner tags are not taken for
		            // fields.
		            skip(parser);
		        }
		    }
		    logMessage("CREATING NEW APP FROM LIST.XML: " + appName );
		    // New server entries start with marker 0 and not shown, so they are eligible at once;
		    // null image data makes the constructor download both images.
		    return new AppObject(appName, banner, icon, apppackage, description,priority,"0","false",null, null);
		}
		// Skips tags the parser isn't interested in. Uses depth to handle nested tags.
		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
		{
		    if (parser.getEventType() != XmlPullParser.START_TAG) 
		    {
		        throw new IllegalStateException();
		    }
		    int depth = 1;
		    while (depth != 0) {
		        switch (parser.next()) {
		        case XmlPullParser.END_TAG:
		            depth--;
		            break;
		        case XmlPullParser.START_TAG:
		            depth++;
		            break;
		        }
		    }
		}
	}

	/**
	 * Interrupts any earlier dialog thread, then waits on a new one, checking processing every 500
	 * ms. When promotion is off, showAds and onClose run on that background thread, not the UI
	 * thread. Otherwise the dialog is built on the UI thread.
	 */
	public void showRADDialog(final boolean showOtherAds, final RadDialogListener radDialogListener)
	 {
		if(radThread != null)
		{
			radThread.interrupt();
			logMessage("radThread already running");
		}
		
		radThread = new Thread(new Runnable() 
		{
			public void run() {
				try
				{
					//Waits for downloaded data to be available 
					int counter = 0; //only for debugging
			      	while(processing)
			      	{
			      		Thread.sleep(500);
			      		counter++;
			      		logMessage("processing rad... " + counter);
			      	}

			      	if(!doPromotion)
			      	{
			      		logMessage("promo = FALSE");
			      		if(showOtherAds)
							activity.showAds();
						
						if(radDialogListener != null)
						{	
	    		        	logMessage("call radDialogListener.onClose() from rad thread");
	    		        	radDialogListener.onClose();
			        	}
			      		return;
				    }
			      	
			      	
			      	activity.runOnUiThread(new Runnable() 
			      	{
						
						@Override
						public void run() 
						{
							// When a dialog is already showing, nothing new is built and the
							// listener is not called for this request.
							if(radDialog != null && radDialog.isShowing())
						      	{
						      		logMessage("radDialog dismiss");
						      	}
						      	else
						      	{
						      		radDialog = new Dialog(new ContextThemeWrapper(activity,android.R.style.Theme_Dialog));
									radDialog.setContentView(R.layout.rad_dialog);
									radDialog.setCancelable(false);
									radDialog.setCanceledOnTouchOutside(false);
									radDialog.getWindow().getAttributes().dimAmount = 0.6f;
									radDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									// getAppObject raises the chosen app's marker, so each pick
									// also advances the rotation.
									radAppShown = getAppObject();
									
									if(radAppShown == null)
									{	
										if(showOtherAds)
											activity.showAds();
										if(radDialogListener != null)
										{	
				    		        		logMessage("call radDialogListener.onClose() from rad thread2");
				    		        		radDialogListener.onClose();
							        	}
										return;
									}
									
									// Asks for another app while the pick matches the banner's
									// package, at most as many times as the list has entries; if
									// every candidate matches, the banner's app is shown anyway.
									if(bannerAppShown != null)
									{
										int counter = 0;
										while(radAppShown.getApppackage().equals(bannerAppShown.getApppackage()))
										{	
											if(counter == appsToBePromoted.size())
												break;
											radAppShown = getAppObject();
											counter++;
										}
									}
									
									
									TextView dialogTitle = (TextView) radDialog.findViewById(R.id.radDialogTitle);
									dialogTitle.setText(radAppShown.getAppName());
									
									ImageView radIcon = (ImageView) radDialog.findViewById(R.id.radDialogIcon);
									radIcon.setImageDrawable(radAppShown.getIconDrawable());
									
									TextView dialogCopy = (TextView) radDialog.findViewById(R.id.dialog_text);
									dialogCopy.setMovementMethod(new ScrollingMovementMethod());
									dialogCopy.setText(radAppShown.getDescription());
									
									ImageView banner = (ImageView) radDialog.findViewById(R.id.radDialogBanner);
									banner.setImageDrawable(radAppShown.getBannerDrawable());
									banner.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											showAppAd();
										}
									});
									radDialog.show();
									logMessage("radDialog SHOWN");
									
									// Dialog.cancel also dismisses, so onClose runs after either
									// button as well as after any other dismissal.
									radDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
									{
										  @Override
										  public void onDismiss(DialogInterface arg0) 
										  {
											  if(radDialogListener != null)
				    		        		  {	
				    		        			  logMessage("call radDialogListener.onClose() from rad onDismiss");
				    		        			  radDialogListener.onClose();
					        		          }
										  }
									});
									
									Button left = (Button) radDialog.findViewById(R.id.button_dialog_left);
									left.setText("Not now");
									left.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View arg0) 
										{
											// The dialog cannot be cancelled by back or by an
											// outside touch, so these two buttons are the usual
											// ways to close it.
											radDialog.cancel();
											radAppShown = null;
											if(showOtherAds)
												activity.showAds();
										}
									});
									Button right = (Button) radDialog.findViewById(R.id.button_dialog_right);
									right.setText("Show me");
									right.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View arg0) 
										{
											showAppAd();
											radDialog.cancel();
											radAppShown = null;
											if(showOtherAds)
												activity.showAds();
										}
									});
						      	}

							}// end of run()

							// Opens the store page through a market link only when some activity
							// can handle it. Only then is the app marked as shown, which keeps
							// getAppObject from offering it again; otherwise other ads may be
							// shown. A banner tap calls this without closing the dialog.
							private void showAppAd() 
							{
								try
								{	
									Intent i = new Intent(Intent.ACTION_VIEW);
									String link = "market://details?id="+radAppShown.getApppackage();
									i.setData(Uri.parse(link));
									if (i.resolveActivity(activity.getPackageManager()) != null) 
									{
										activity.startActivity(i);
										radAppShown.setAlreadyShown(true);
										logMessage("app updated: " + radAppShown.getAppName());
									}
									else
									{
										if(showOtherAds)
											activity.showAds();
									}
								}
								catch(Exception e)
								{
									if(showOtherAds)
										activity.showAds();
								}
							}
			      	});
				}
				catch (Exception e) 
				{
			        e.printStackTrace();
			    }
			}

		}, "RADThread");
		radThread.start();
	}
	
	/**
	 * On even launch counts the banner is hidden and nothing is scheduled. On odd counts any
	 * earlier timer and thread are stopped first, and a new thread checks processing every 100 ms
	 * before starting the refresh timer.
	 */
	public void showBanner(final ImageView banner)
	{
		if(launchCounter % 2 == 0)
			banner.setVisibility(View.GONE);
		else
		{
			if(timer != null)
			{
				timer.cancel();
				logMessage("timer interrupt");
			}
			
			if(bannerThread != null)
			{
				bannerThread.interrupt();
				logMessage("bannerThread already running!");
			}
			
			
			
			bannerThread = new Thread(new Runnable() 
			{
				public void run() {
					try
					{
						//Waits for downloaded data to be available 
						int counter = 0; //only for debugging
				      	while(processing)
				      	{
				      		Thread.sleep(100);
				      		counter++;
				      		logMessage("processing banner... " + counter);
				      	}

				      	if(!doPromotion)
				      	{
				      		logMessage("promo = FALSE");
				      		return;
				      	}
				      	
				      	//Starts recurring timer
						timer = new Timer("BannerTimer");
						// The timer fires on its own thread, so each tick posts its view changes
						// to the UI thread.
						timer.schedule(new TimerTask() 
						{
						  @Override
						  public void run() 
						  {
							  activity.runOnUiThread(new Runnable() 
							  {
								@Override
								public void run() 
								{
									// Later ticks look for a different app, trying at most as many
									// times as the list has entries. When no eligible app is left,
									// the banner is hidden and the timer stops.
									if(bannerAppShown != null)
									{
										AppObject tempApp = getAppObject();
										int counter = 0;
										if(tempApp == null)
										{
											banner.setVisibility(View.GONE);
											timer.cancel();
											return;
										}
										
										while(tempApp.getApppackage().equals(bannerAppShown.getApppackage()))
										{
											if(counter == appsToBePromoted.size())
											{
												break;
											}
											tempApp = getAppObject();
											counter++;
										}
										bannerAppShown = tempApp;
									}
									else //only for first time
									{
										// On the first tick any eligible app is taken; with none,
										// the banner is hidden and the timer cancelled.
										bannerAppShown = getAppObject();
										if(bannerAppShown == null)
										{
											banner.setVisibility(View.GONE);
											timer.cancel();
											return;
										}
									}
									
									logMessage("bannerAppShown: " +bannerAppShown.getAppName());
									banner.setImageDrawable(bannerAppShown.getBannerDrawable());
									// The listener reads bannerAppShown when tapped, so it always
									// opens the app on display now, even if the view changed since
									// it was set.
									banner.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View arg0) 
										{
											try
											{	
												Intent i = new Intent(Intent.ACTION_VIEW);
												String link = "market://details?id="+bannerAppShown.getApppackage();
												i.setData(Uri.parse(link));
												// Marks the app as shown only after the store opens;
												// without a store handler or on failure, other ads
												// are shown instead.
												if (i.resolveActivity(activity.getPackageManager()) != null) 
												{
													activity.startActivity(i);
													bannerAppShown.setAlreadyShown(true);
												}
												else
												{
													activity.showAds();
												}
											}
											catch(Exception e)
											{
												activity.showAds();
											}
											
										}
									});
								}
							  });
						  }
						}, BANNER_SHOW_DELAY,BANNER_REFRESH_INTERVAL); // show 1 sec(1000) after the activity launch and then every 45 sec (45000)
					}
					catch (Exception e) 
					{
				        e.printStackTrace();
				    }
				}
		
			}, "BannerThread");
			bannerThread.start();
		}
	}
	
	/**
	 * Clears processing first so waiting threads leave their loops, since a cancelled task never
	 * runs onPostExecute. Then it closes the dialog, stops threads and the timer, cancels an
	 * unfinished download, and saves the list.
	 */
	public void onDestroyActions()
	{
		processing = false;
		if(radDialog != null && radDialog.isShowing())
      	{
			radDialog.dismiss();
			radAppShown = null;
      		logMessage("radDialog dismiss");
      	}
		
		if(radThread != null)
		{
			radThread.interrupt();
			logMessage("radThread interrupt");
		}
		
		if(timer != null)
		{
			timer.cancel();
			logMessage("timer interrupt");
		}
		
		if(bannerThread != null)
		{
			bannerThread.interrupt();
			logMessage("bannerThread interrupt");
		}
		
		
		//An unfinished download is cancelled and the stored list increment reset, so the list is fetched again next time
		if(downloadXmlTask != null && downloadXmlTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			downloadXmlTask.cancel(true);
			downloadXmlTask = null;
			preferences.edit().putString(PREFS_LIST_INCREMENT, "-1").commit();
			logMessage("downloadXmlTask cancel");
		}
		
		// Runs even after a cancelled download, so the list saved may hold only the entries parsed
		// so far.
		saveDataToCache();
	}
	
	
	/**
	 * Stores every entry's toString form, with updated markers and shown flags, so the rotation
	 * continues on the next launch when the increment matches. On a JSON error the commit writes
	 * nothing new.
	 */
	private void saveDataToCache() 
	{
		logMessage("saveDataToCache");
		SharedPreferences.Editor editor = preferences.edit();
		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			JSONArray jsonArray = new JSONArray();
	 
			for(AppObject ao : appsToBePromoted) 
			{
				jsonArray.put(ao.toString());
			}
			json.put(KEY_JSON_ARRAY, jsonArray);
			editor.putString(PREFS_KEY_APPS_LIST, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.commit();
	}
	
	
	/**
	 * Skips paused and already shown apps and picks the lowest marker; the strict comparison keeps
	 * the earlier entry on ties. The pick's marker then rises by 2 for normal or 1 for high; any
	 * other priority leaves it unchanged.
	 */
	public AppObject getAppObject()
	{
		AppObject appPromoObject = null;
		for(AppObject app : appsToBePromoted)
		{
			//Excludes apps that have been paused
			if(app.getPriority().equals("paused"))
				continue;
			
			logMessage("getAppObject: " + app.getAppName() + " " + app.isAlreadyShown());
			
			if(app.isAlreadyShown())
			{	
				logMessage("isAlreadyShown: " + app.getAppName() );
				continue;
			}
				
			//First time
			if(appPromoObject == null)
				appPromoObject = app;
			else
			{
				if(app.getMarker() < appPromoObject.getMarker())
					appPromoObject = app;
			}
		}
		
		// A null result makes the dialog fall back to other ads and makes the banner hide itself.
		if(appPromoObject == null)
		{
			logMessage("NO APPS AVAILABLE!");
		}
		else
		{
			if(appPromoObject.getPriority().equals("normal"))
				appPromoObject.setMarker(appPromoObject.getMarker() + Priority.NORMAL.getMarker());
			else if(appPromoObject.getPriority().equals("high"))
				appPromoObject.setMarker(appPromoObject.getMarker() + Priority.HIGH.getMarker());
		}
		
		return appPromoObject;
	}
	/**
	 * Step added to a chosen app's marker; the smaller step for HIGH brings those apps back
	 * sooner.
	 */
	public enum Priority
	{
		NORMAL(2), HIGH(1);
		 
	   public int marker;
	 
	   private Priority(int val) 
	   {
	      marker = val;
	   }
	   public int getMarker()
	   {
		   return marker;
	   }
	}
	
	/**
	 * onClose marks the end of a dialog request and may be called on the background dialog thread
	 * as well as the UI thread.
	 */
	public abstract class RadDialogListener 
	{
	      public abstract void onClose();
	}

	/**
	 * True while the list is still loading; it is false after a finished or failed download and
	 * after onDestroyActions.
	 */
	public boolean isProcessing() 
	{
		return processing;
	}
}
