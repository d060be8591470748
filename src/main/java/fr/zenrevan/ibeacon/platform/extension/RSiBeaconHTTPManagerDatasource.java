/*
 * Implements the beacon platform's data source over HTTP: it sends JSON POST requests to the
 * configured endPoint and passes the answers back through callbacks. The constructor builds a
 * device-context string once, and every request then carries it as a header, along with the app
 * key, a persisted user id and the local time. Each public operation builds a small JSON body and
 * hands it to httpRequestAPI, which checks connectivity and starts a DownloadTask. The task does
 * the network work in the background and reports to an IinternalHTTPCallback. Plan loading adds a
 * single longer retry, and range echoes are de-duplicated per region until that region's next
 * enter/exit echo.
 */
package fr.zenrevan.ibeacon.platform.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasourceCallback;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconCampaign;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;

public class RSiBeaconHTTPManagerDatasource implements IRSiBeaconManagerDatasource {

	/**
	 * Used for package info, system services and SharedPreferences, so it must be non-null before
	 * the constructor runs.
	 */
	private Context context = null;
	
	/**
	 * RSiBeacon_canStart rejects only a null appKey, while reloadCampaignPlanIfNeeded also treats
	 * an empty string as missing.
	 */
	private String  appKey  = null;
	
	/**
	 * Base URL; DownloadTask appends the API path directly, so a value like base + "/api/Load"
	 * needs no trailing slash here.
	 */
	private String endPoint = "https://beacons.example:8080";
	
	private String encryptionKeyDev  = null;
	private String encryptionKeyProd = null;
	
	/**
	 * Builds the localContext JSON once, so later locale or screen changes are not reflected. An
	 * explicit inSDKVersion overrides the package versionName for "sv", while "v" keeps
	 * versionCode. A missing package only blanks those fields, but any exception while building
	 * the JSON replaces the whole context with an error object.
	 */
	public RSiBeaconHTTPManagerDatasource(final Context inContext , final String inSDKVersion)
	{
		this.context = inContext;
		
		boolean error = false;
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			logger.e(TAG , "Cannot retrieve package info" , e );
		}
		
		String version = packageInfo != null ? packageInfo.versionName : "";
		
		
		if ( inSDKVersion != null )
		{
			version = inSDKVersion;
		}
		
		JsonObject localContextJSON = new JsonObject();
		
		try {
			localContextJSON.addProperty("os", "android");
			
			localContextJSON.addProperty("v",(packageInfo != null ? String.valueOf(packageInfo.versionCode)
					: ""));
			localContextJSON.addProperty("sv", version);
			
			localContextJSON.addProperty("mo", getDeviceName());
			localContextJSON.addProperty("mod", getDeviceName() );
			
			localContextJSON.addProperty("syn" , "android");
			localContextJSON.addProperty("syv" , android.os.Build.VERSION.RELEASE );
			
			localContextJSON.addProperty("co", Locale.getDefault().getCountry() );
			localContextJSON.addProperty("lg", Locale.getDefault().getLanguage() );
			
			// Screen size is serialised as width x height, e.g. a 1080 by 1920 display gives
			// "1080x1920".
			final WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
	        final Display display = wm.getDefaultDisplay();
	        final Point size = new Point();
	        display.getSize(size);
	        int width = size.x;
	        int height = size.y;
	        
		    localContextJSON.addProperty("sr", width+"x"+height );
			
		} catch ( Exception e ) {
			logger.e(TAG , "Cannot construct local context" , e );
			error = true;
		}
        
        if ( error )
        {
        	this.localContext = "{\"err\":\"error\"}";
        }
        else
        {
        	this.localContext = localContextJSON.toString();
        }
		
		
	}
	
	
	/**
	 * Reports readiness from null checks alone, so an empty appKey still passes here.
	 */
	@Override
	public boolean RSiBeacon_canStart() {
		
		if ( this.appKey == null )
		{
			logger.w(TAG,  "appKey is empty");
			return false;
		}
		
		if ( this.endPoint == null )
		{
			logger.w(TAG,  "endPoint is empty");
			return false;
		}
		
		return true;
	}

	/**
	 * Chooses the timeout and retry policy. If the tutorial is already displayed, it makes one
	 * 5-second try with no retry. If no plan has been retrieved yet, it tries for 15 seconds and
	 * may retry. If a plan exists, it tries for 5 seconds and may retry.
	 */
	@Override
	public void RSiBeacon_reloadData(
			final boolean inTutoIsAlredyDisplayed,
			final boolean inPlanAlreadyRetrieved,
			final String inSharedAreaUpdateValuesForBackend,
			final IRSiBeaconManagerDatasourceCallback callback) throws Exception {
		
		int timeOut      = 5;
		boolean mustTry  = false;
		
		if ( inTutoIsAlredyDisplayed )
		{
			mustTry = false;
		}
		else if ( !inPlanAlreadyRetrieved )
		{
			timeOut = 15;
			mustTry = true;
		}
		else
		{
			timeOut = 5;
			mustTry = true;
		}
		
		this.reloadCampaignPlanIfNeeded(timeOut, mustTry, inPlanAlreadyRetrieved, inSharedAreaUpdateValuesForBackend, callback);
	}
	
	
	
	/**
	 * On success the plan JSON goes to callback(false, json). On failure with no existing plan, a
	 * retry-allowed call tries once more with 30 seconds and retries disabled. A second failure,
	 * or a first failure without retry, calls callback(true, null). With an existing plan, any
	 * failure calls callback(false, null). Example: no plan yet fails at 15s, then at 30s, and
	 * ends in callback(true, null).
	 */
	private void reloadCampaignPlanIfNeeded(
			final int inTimeoutForRetry,
			final boolean inMustRetryHTTPLoad,
			final boolean inPlanIsOK,
			final String inSharedAreaUpdateValuesForBackend,
			final IRSiBeaconManagerDatasourceCallback callback) throws Exception
	{
		// The callback then fires synchronously on the caller's thread, not on a worker thread.
		if ( this.appKey == null || this.appKey.equalsIgnoreCase(""))
		{
			callback.callback(false , null );
			return;
		}
		
		JsonObject params = new JsonObject( );
		
		if( inSharedAreaUpdateValuesForBackend != null )
		{
			params.addProperty("sa", inSharedAreaUpdateValuesForBackend);
		}

		logger.i(TAG , "Request plan");
		  
		httpRequestAPI("/api/Load", params , inTimeoutForRetry , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				try {
					// The callback runs on a new thread, not the main thread that onPostExecute
					// uses, so callers must not touch UI directly from it.
					new Thread(new Runnable() {
						public void run() {
							try {
								callback.callback(false , inJsonDico);
							} catch ( final Exception e ) {
								logger.e(TAG , "reloadCampaignPlanIfNeeded callback failed" , e );
							}
						}
					}).start();
				} catch ( final Exception e ) {
					logger.e(TAG , "Internal Error", e );
				}
			}

			@Override
			public void failure( final Exception inException ) {
				logger.e(TAG,  "HTTP : reloadCampaignPlanIfNeeded - Error" , inException );
				
				// The failure branch also uses a new thread, so a retry is started off the main
				// thread.
				new Thread(new Runnable() {
					public void run() {
						
						if ( !inPlanIsOK )
						{
							if ( inMustRetryHTTPLoad )
							{
								logger.e(TAG,  "Retry with more timeout");
								try {
									reloadCampaignPlanIfNeeded( 30 , false , inPlanIsOK, inSharedAreaUpdateValuesForBackend , callback);
								} catch ( final Exception e ) {
									logger.e(TAG , "Internal Error", e );
								}
							}
							else
							{
								try {
									callback.callback(true , null);
								} catch ( final Exception e ) {
									logger.e(TAG , "Internal Error", e );
								}
							}
						}
						else
						{
							try {
								callback.callback(false , null);
							} catch ( final Exception e ) {
								logger.e(TAG , "Internal Error", e );
							}
						}
						
					}
				}).start();
			}	
		});
		
	}

	/**
	 * Fire-and-forget call: a successful response is ignored and a failure is only logged.
	 */
	@Override
	public void RSiBeacon_info( final JsonObject inJson ) throws Exception {
		httpRequestAPI("/api/Info", inJson , 5 , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				
			}

			@Override
			public void failure(final Exception inException) {
				logger.w(TAG,  "HTTP Info Error " + inException.getLocalizedMessage() );
			}
			
		});
		
	}
	
	/**
	 * Maps region UUID to the set of beacon ids already echoed (values are a dummy "OK"). It is
	 * not synchronized, so calls are expected from one thread.
	 */
	private HashMap<String , HashMap<String,String> > rangingEcho = new HashMap<String , HashMap<String,String>>();
	
	// Returns true only the first time a beacon is reported for the region
	private boolean checkIfRangeForRegion( String inUUID , String inBeaconIdenifier ) throws Exception
	{
		// Creates the per-region set on first sight, so the first beacon of a new region returns
		// true.
		HashMap<String,String> currentRegionDico = null;
		
		if ( this.rangingEcho.containsKey(inUUID) )
		{
			currentRegionDico = this.rangingEcho.get(inUUID);
		}
		
		if ( currentRegionDico == null )
		{
			currentRegionDico = new  HashMap<String,String>();
			this.rangingEcho.put(inUUID , currentRegionDico);
		}
		
		if ( currentRegionDico.containsKey( inBeaconIdenifier ) )
		{
			return false;
		}
		
		currentRegionDico.put( inBeaconIdenifier , "OK" );
		
		return true;
	}
	
	/**
	 * Forgets every beacon echoed for the region, so they are all reported again on the next
	 * range.
	 */
	private void cleanRangingForRegion( String inUUID ) 
	{
		if ( this.rangingEcho.containsKey(inUUID) )
		{
			this.rangingEcho.remove(inUUID);
		}
	}
	
	/**
	 * Shared sender for region and beacon echoes, using a 10-second timeout and logging failures.
	 */
	private void echoINOUT( final JsonObject inJson ) throws Exception
	{
		httpRequestAPI("/api/Echo", inJson , 10 , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				
			}

			@Override
			public void failure(final Exception inException) {
				logger.w(TAG,  "HTTP Echo Error " + inException.getLocalizedMessage() );
			}
		});
	}
	
	/**
	 * Clears the region's range memory before sending, so each enter or exit restarts
	 * de-duplication. Null arguments skip both the clearing and the request.
	 */
	@Override
	public void RSiBeacon_echoINOUTRegion( final String inRegionUUID , final String inIOMode ) throws Exception {
		
		if ( inRegionUUID == null || inIOMode == null )
		{
			return;
		}
		
		cleanRangingForRegion(inRegionUUID);
		
		JsonObject params = new JsonObject();
		params.addProperty("fam", "reg");
		params.addProperty("reg"  , inRegionUUID);
		params.addProperty("act"  , inIOMode);
		
		echoINOUT( params );
	}

	/**
	 * Sends only the beacons not yet echoed for this region. Ids are "id2;id3" and entries are
	 * joined with ";". Example: new beacons 10/1 and 10/2 give "10;1;10;2", and a later call with
	 * the same beacons sends nothing.
	 */
	@Override
	public void RSiBeacon_echoRange( final String inRegionUUID , final Collection<Beacon> inBeacons ) throws Exception {
		
		if ( inRegionUUID == null || inBeacons == null )
		{
			return;
		}
		
		if ( inBeacons.size() <= 0 ) return;
		
		
		JsonObject params = new JsonObject();
		params.addProperty("fam", "bea");
		params.addProperty("reg"  , inRegionUUID);
		
		String list = "";
		
		boolean allAlreadyDone = true;
		
		for ( final Beacon beacon : inBeacons )
		{
			String currentBeaconId = beacon.getId2() + ";"+beacon.getId3();
			
			if ( checkIfRangeForRegion(inRegionUUID , currentBeaconId) )
			{
			   // allAlreadyDone doubles as a "first entry added" flag, so no separator goes before
			   // the first id.
			   if ( !allAlreadyDone )
			   {
				   list += ";";
			   }
				
			   list += currentBeaconId;
			   
			   allAlreadyDone = false;
			}
			else
			{
				logger.d(TAG , "ECHO : beacon " + inRegionUUID + " - " + beacon.getId2() + " - " + beacon.getId3() + " has already been done for this session" );
			}
		 
		}
		
		// Nothing is sent when every beacon was a duplicate.
		if ( allAlreadyDone ) return;
		
		params.addProperty("bea", list);
		
		echoINOUT( params );
	}
	
	/**
	 * Sends a "meta" notification. The campaign uid, the serialised metadata and the shared-area
	 * values are each included only when non-null.
	 */
	@Override
	public void RSiBeacon_notifyServerWithMeta(final JsonObject inDico, final RSiBeaconCampaign inCurrentCampaign , final String inSharedAreaUpdateValuesForBackend) throws Exception {
		
		JsonObject params = new JsonObject();
		params.addProperty("fam", "meta");
		
		if( inCurrentCampaign != null )
		{
			params.addProperty("c", inCurrentCampaign.getUid() );
		}
		
		if( inDico != null )
		{
			params.addProperty("m", inDico.toString() );
		}
		
		if( inSharedAreaUpdateValuesForBackend != null )
		{
			params.addProperty("sa", inSharedAreaUpdateValuesForBackend);
		}
		
		httpRequestAPI("/api/Notify", params , 10 , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				
			}

			@Override
			public void failure(final Exception inException) {
				logger.w(TAG,  "HTTP Notify Error " + inException.getLocalizedMessage() );
			}
		});
	}
	
	/**
	 * Page-view analytics go to the same /api/Notify path, told apart by fam "anap". A null page
	 * sends nothing.
	 */
	@Override
	public void RSiBeacon_notifyServerWithAnalytic_ViewPage(final String inPage) throws Exception {
		if ( inPage == null ) return;
		
		JsonObject params = new JsonObject();
		params.addProperty("fam", "anap");
		
		params.addProperty("p", inPage);
		
		httpRequestAPI("/api/Notify", params , 10 , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				
			}

			@Override
			public void failure(final Exception inException) {
				logger.w(TAG,  "HTTP Notify Error " + inException.getLocalizedMessage() );
			}
		});
	}
	
	/**
	 * Event analytics need a category and an action, and the label is optional. They are told
	 * apart from other notifications by fam "anae".
	 */
	@Override
	public void RSiBeacon_notifyServerWithAnalytic_Event( final String inCategory , final String inAction , final String inLabel ) throws Exception {
		
		if ( inCategory == null || inAction == null ) return;
		
		JsonObject params = new JsonObject();
		params.addProperty("fam", "anae");
		
		params.addProperty("ec", inCategory);
		params.addProperty("ee", inAction);
		
		if ( inLabel != null )
		{
		   params.addProperty("el", inLabel);
		}
		
		httpRequestAPI("/api/Notify", params , 10 , new IinternalHTTPCallback() {

			@Override
			public void success( final JsonObject inJsonDico ) {
				
			}

			@Override
			public void failure(final Exception inException) {
				logger.w(TAG,  "HTTP Notify Error " + inException.getLocalizedMessage() );
			}
		});
		
	}
	
	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getEncryptionKeyDev() {
		return encryptionKeyDev;
	}

	public void setEncryptionKeyDev(String encryptionKeyDev) {
		this.encryptionKeyDev = encryptionKeyDev;
	}

	public String getEncryptionKeyProd() {
		return encryptionKeyProd;
	}

	public void setEncryptionKeyProd(String encryptionKeyProd) {
		this.encryptionKeyProd = encryptionKeyProd;
	}
	
    /**
     * Set only in the constructor and sent verbatim as the X-RS-LOCAL header of every request.
     */
    private String localContext = null;
	
	/**
	 * Names the SharedPreferences file that persists USER_ID across launches.
	 */
	private static final String PREFS_NAME    = "RSiBeaconHTTPManagerDatasource";
	/**
	 * Format of the X-RS-LOCALTIME header, e.g. 14:05:09 on a given day gives that day's yyyyMMdd
	 * followed by 140509, in the device time zone.
	 */
	private static final String DATE_FORMAT   = "yyyyMMddHHmmss";
	private static final String SDK_VERSION   = "1.0";
	
	
	/**
	 * With no connected active network, inCallback.failure runs immediately on the calling thread
	 * and no task is created. Otherwise the request is queued as a DownloadTask with the timeout
	 * in seconds.
	 */
	private void httpRequestAPI(final String inAPI , final JsonObject inParams , final int inTimeout , IinternalHTTPCallback inCallback ) throws Exception
	{
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) 
		{
			
			DownloadTask dTask     = new DownloadTask();
			dTask.setParams(inParams);
			dTask.setApi(inAPI);
			dTask.setTimeout(inTimeout);
			dTask.setCallback(inCallback);
			dTask.execute();	
		}
		else
		{
			inCallback.failure(new Exception( "Data connection is not available" ) );
		}
		
	}
	
	/**
	 * One-shot task: the setters must be called before execute(), and an AsyncTask instance cannot
	 * be executed twice.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Holds the background failure so that onPostExecute can route it to callback.failure.
		 */
		private Exception e = null;
		
		private String              api    = null;
		private JsonObject           params = null;
		private IinternalHTTPCallback callback = null;
		
		/**
		 * Seconds. A value of zero or less falls back to 30 seconds for both connect and read.
		 */
		private int timeout = -1;
		
		/**
		 * Returns the raw response body, or null with e set when anything fails, including a
		 * non-200 status.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			InputStream stream = null;
			HttpURLConnection connection = null;
			String result = null;
			try {
				
				URL url = new URL( endPoint + api);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				// Above API 13 the request asks the server to close the connection after each
				// call.
				if( android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > 13) { 
					connection.setRequestProperty("Connection", "close");
				} 
				if ( timeout > 0 )
				{
				     connection.setConnectTimeout(timeout * 1000);   
				}
				else
				{
					 connection.setConnectTimeout(30 * 1000);  
				}
				// E.g. a timeout of 5 becomes 5000 ms, and -1 becomes 30000 ms.
				connection.setReadTimeout(timeout > 0 ? timeout * 1000 : 30 * 1000);
				
		        
				connection.addRequestProperty("X-RS-ENVDEV", "f");
				
				if( appKey != null )
				{
				   connection.addRequestProperty("X-RS-APPUUID", appKey );
				}
				
				// Reads or creates the persisted user id on this background thread.
				connection.addRequestProperty("X-RS-USERUUID", getUserID() );
				connection.addRequestProperty("X-RS-SDKVERSION", RSiBeaconHTTPManagerDatasource.SDK_VERSION );
				
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT , Locale.getDefault() );
				String currentLocalTimeString = sdf.format(new Date());
				
				connection.addRequestProperty("X-RS-LOCALTIME", currentLocalTimeString );
			
				connection.addRequestProperty("X-RS-LOCAL",     localContext );
				
				connection.addRequestProperty("User-Agent", System.getProperty("http.agent"));
				connection.addRequestProperty("Content-Type", "application/json");
				
				connection.setDoOutput(true);
				
				// The fixed-length mode needs the declared byte count to match exactly what the
				// writer sends.
				if ( params != null )
				{
				  String parametersData = params.toString();
				  connection.setFixedLengthStreamingMode(parametersData.getBytes().length);

				  PrintWriter out = new PrintWriter(connection.getOutputStream());
				  out.print(parametersData);
				  out.close();
				}
				 
				// A null params object sends no body even though output is enabled.
				connection.connect();
				int responseCode=connection.getResponseCode();
				
				if (responseCode!=HttpURLConnection.HTTP_OK)
				{
					throw new Exception("Invalid HTTP return code " + responseCode );
				}

				stream = connection.getInputStream();
				result = readStream(stream);
			} catch ( Exception inException ) {
				e = inException;
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch ( Exception inException ) {
						
					}
				}
				if ( connection != null )
				{
					try{
					connection.disconnect();
					}catch ( Exception inException ) {
					
					}
				}
			}
			
			return result;
		}
		
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}


		public void setApi(String api) {
			this.api = api;
		}


		public void setParams(JsonObject params) {
			this.params = params;
		}


		public void setCallback(IinternalHTTPCallback callback) {
			this.callback = callback;
		}

		/**
		 * Runs on the main thread and reports an outcome through the callback only when one is
		 * set. A null or empty body is a failure, as is JSON that is not an object or a null
		 * result from RSSecurityHelper.decodeIfNeeded.
		 */
		@Override
		protected void onPostExecute(final String result) {
		
			// Every request uses encryptionKeyProd; encryptionKeyDev is not read here.
			String currentKeyApp = encryptionKeyProd;
			
			
			if ( e == null )
			{
				if ( result != null && !"".equalsIgnoreCase(result) )
				{
				    
					try {
						
						JsonElement elem = new JsonParser().parse(result);
		    			if ( !(elem instanceof JsonObject) )
		    			{
		    				throw new Exception("Invalid JsonObject class " + elem.getClass().getName() );
		    			}
		    			
		    			JsonObject returnJsonObject = (JsonObject)elem;
		    			
		    			JsonObject cryptedResult = RSSecurityHelper.decodeIfNeeded(returnJsonObject , currentKeyApp);
		    			
		    			if ( cryptedResult == null )
		    			{
		    				throw new Exception( "Invalid Result for Crypt" );
		    			}
		    			
		    			if ( callback != null ) {
							callback.success(cryptedResult);
						} else {
							logger.w(TAG, "Callback is not set for DownloadTask");
						}
					} catch (Exception ex) {
						if ( callback != null ) {
							logger.w(TAG, "Error parsing json " + ex.getLocalizedMessage() );
							callback.failure(ex);
						} else {
							logger.w(TAG, "Callback is not set for DownloadTask");
						}
					}
					
				}
				else
				{
					if ( callback != null ) {
						logger.w(TAG, "HTTP request return null data"  );
						callback.failure(new Exception( "HTTP request return null data" ) );
					} else {
						logger.w(TAG, "Callback is not set for DownloadTask");
					}
				}
			}
			else
			{
				if ( callback != null ) {
					logger.w(TAG, "HTTP exception " + this.e.getLocalizedMessage() );
					callback.failure(e);
				} else {
					logger.w(TAG, "Callback is not set for DownloadTask");
				}
			}
		}
		
	}
	
	/**
	 * Internal result channel. success receives the processed JSON object and failure receives the
	 * cause.
	 */
	interface IinternalHTTPCallback
	{
		public void success( JsonObject inJsonDico );
		public void failure( Exception inException );
	}
	
	
	/**
	 * Avoids repeating the maker name. A model already starting with the manufacturer string is
	 * returned as is, otherwise the two are joined with a space.
	 */
	private String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}
	
	
	/**
	 * Returns the cached id when present. Otherwise it uses ANDROID_ID, or a random UUID when that
	 * is null or equals one fixed value, and stores the result so later calls return the same id.
	 */
	public String getUserID()
	{
		SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, 0);
	    String userId = prefs.getString("USER_ID", null);
	    if (userId != null) return userId;
	    
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if ("9774d56d682e549c".equals(androidId) || androidId == null )
		{
		    androidId = UUID.randomUUID().toString();
		}
		
		// commit() writes synchronously, so the id is stored before it is returned.
		prefs.edit().putString("USER_ID", androidId).commit();
		return androidId;
	}
	
	/**
	 * Decodes as UTF-8 in 1024-char chunks until read returns -1 at end of stream.
	 */
	private static String readStream(final InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder str = new StringBuilder();
        char[] buffer = new char[1024];
        int size;
        size = reader.read(buffer,0,1024);
        while (size > 0) {
            str.append(buffer,0,size);
            size = reader.read(buffer,0,1024);
        }
        return str.toString();
    }
	

	private static final Logger logger = Logger.getInstance();
	private static final String TAG = RSiBeaconHTTPManagerDatasource.class.getSimpleName();
}
