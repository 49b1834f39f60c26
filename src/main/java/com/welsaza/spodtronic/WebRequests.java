/*
 * Sends usage-logging GET requests: one for first registration and one for each stream play, each
 * tagged with the app ID, player version, phone ID and a fixed platform ID given at construction.
 * Every call starts its own background thread and returns at once, reporting no result to the
 * caller. Failures, including a non-200 response, are only printed as stack traces.
 */
package com.welsaza.spodtronic;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequests
{
	static final String LOG_TAG = "SIC! WebRequests";
	final String FIRSTREG_URL = "http://logs.example/radioapps/_logs/firststart.php?";
	final String STREAMLOG_URL = "http://logs.example/radioapps/_logs/streamlog.php?";
	
	final String PLATTFORM_ID = "1";

	private String mAppID;
	private String mPlayerVersion;
	private String mPhoneID;
	
	public WebRequests(String appID, String playerVersion, String phoneID)
	{
		super();	
		mAppID = appID;
		mPlayerVersion = playerVersion;
		mPhoneID = phoneID;
	
	}

	/**
	 * Builds the query from the stored fields, inserting them into the URL as they are.
	 */
	public void firstRegRequest()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				
				Log.d(LOG_TAG, "WebRequests.firstRegRequest()");
				
				HttpURLConnection urlConnection = null;				
				try
				{
					//Assemble Request URL
					String strThisRequest = FIRSTREG_URL + "appid=" + mAppID + "&version=" + mPlayerVersion + 
							"&cb=" + mPhoneID + "&platid=" + PLATTFORM_ID;

					Log.v(LOG_TAG,  "request: " + strThisRequest);
					URL dataURL = new URL(strThisRequest);				
					urlConnection = (HttpURLConnection) dataURL.openConnection();
					urlConnection.connect();
					// Turns any non-200 status into an exception so it is printed by the catch
					// block like a network error.
					if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)	
						throw new Exception("HTTPRequest Error: " +  urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
	
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Null when URL building or openConnection failed before a connection existed.
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * The arguments are final so the anonymous thread can read them when it runs later.
	 */
	public void streamLogRequest(final String streamID, final String streamStart)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				Log.d(LOG_TAG, "WebRequests.streamLogRequest()");
				
				HttpURLConnection urlConnection = null;				
				try
				{	
					//Assemble Request URL
					String strThisRequest = STREAMLOG_URL + "appid=" + mAppID + 
						"&version=" + mPlayerVersion + 
						"&cb=" + mPhoneID + 
						"&streamid=" + streamID + 
						"&streamstart=" + streamStart +
						"&platid=" + PLATTFORM_ID;
				
					Log.v(LOG_TAG,  "request: " + strThisRequest);
					URL dataURL = new URL(strThisRequest);				
					urlConnection = (HttpURLConnection) dataURL.openConnection();
					urlConnection.connect();
					if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)	
						throw new Exception("HTTPRequest Error: " +  urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
			
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				
			}
		};		
		t.start();
	}	
}
