/*
 * Loads app configuration once, in the constructor, from the Settings.plist asset, which is read
 * as a property-list XML file of key elements each followed by its value element. One pull-parser
 * pass walks every start tag and, for each recognised key, moves to its value and stores it in a
 * field or appends to a list. Any exception stops the pass, sets the error flag and leaves
 * whatever was read before it. The getters only return these fields, so they are valid once
 * construction is done.
 */
package com.welsaza.spodtronic;

import android.content.res.AssetManager;

import com.welsaza.spodtronic.httpserver.MiscUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Settings
{
	//runtime values
	private boolean	mErrorOnSettingsParsingFlag;//errors
	
	private boolean mAmazonEnabledFlag;
	private String	mApplicationID;
	private String	mApplicationVersion;
	
	private boolean mAdvertisementsEnabledFlag;
	private int		mAdBannerIntervalSeconds;
	private String	mAdBannerURL;
	
	/**
	 * The four view lists are filled independently, one entry per matching key in each Views dict,
	 * so index i refers to the same view only if every dict holds all four keys.
	 */
	private ArrayList<String> mViewTitles = new ArrayList<String>();
	private ArrayList<String> mViewContents = new ArrayList<String>();
	private ArrayList<String> mViewTabIconsActive = new ArrayList<String>();
	private ArrayList<String> mViewTabIconsPassive = new ArrayList<String>();
	
	/**
	 * Each channel list comes from its own string array, so entries line up by position only when
	 * the three arrays in the file have equal length and order.
	 */
	private ArrayList<String> mChannelURLs = new ArrayList<String>();
	private ArrayList<String> mChannelNames = new ArrayList<String>();
	private ArrayList<String> mChannelLogosFileName = new ArrayList<String>();
	

	/**
	 * Kept as a field but used only inside the constructor.
	 */
	private XmlPullParser mXMLSettingsParser;	

	//get Settings from XML file
	public Settings(AssetManager assetManager)
	{
		InputStream settingsInput = null;
		try
		{	
			//Parse Settings XML-File
			mXMLSettingsParser = XmlPullParserFactory.newInstance().newPullParser();
			// Any IOException here (for example a missing asset) goes to the catch block, leaving
			// all flags false and all lists empty.
			settingsInput = assetManager.open("Settings.plist");
			mXMLSettingsParser.setInput(settingsInput, null);	
			int eventType = mXMLSettingsParser.getEventType();
			
			String keyName;

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
			    if(eventType == XmlPullParser.START_TAG)
			    {			    	
					// Values are found by position: after nextText() the parser sits on the key's
					// end tag, so nextTag() lands on the value element.
					if (mXMLSettingsParser.getName().equals("key"))
					{

						keyName = mXMLSettingsParser.nextText();
						
						if (keyName.equals("Enable Amazon"))
						{
							mXMLSettingsParser.nextTag();						
							// Plist booleans are empty elements such as true or false, so the tag
							// name itself is the value; any other name parses as false.
							mAmazonEnabledFlag = Boolean.parseBoolean(mXMLSettingsParser.getName());	
						}
						else if (keyName.equals("Application ID"))
						{
							mXMLSettingsParser.nextTag();						
							mApplicationID = mXMLSettingsParser.nextText();						
						}
						else if (keyName.equals("Application Version"))
						{
							mXMLSettingsParser.nextTag();						
							mApplicationVersion = mXMLSettingsParser.nextText();						
						}
						else if (keyName.equals("Advertisements"))
						{
							mXMLSettingsParser.nextTag();						
							mAdvertisementsEnabledFlag = Boolean.parseBoolean(mXMLSettingsParser.getName());	
						}
						else if (keyName.equals("Banner Interval Seconds"))
						{
							mXMLSettingsParser.nextTag();						
							// A non-numeric value throws NumberFormatException, which ends the
							// parse and sets the error flag.
							mAdBannerIntervalSeconds = Integer.parseInt(mXMLSettingsParser.nextText());	
						}
						else if (keyName.equals("Banner URL Android"))
						{
							mXMLSettingsParser.nextTag();						
							mAdBannerURL = mXMLSettingsParser.nextText();						
						}
						else if (keyName.equals("Views"))
						{
							// Consumes the opening array tag, so the loop below stops at the
							// closing array tag; an empty array ends after one step.
							mXMLSettingsParser.nextTag();		
							do
							{
								mXMLSettingsParser.nextTag();
								// Only key tags are handled; dict and string tags are stepped
								// over, and unrecognised keys are skipped with their value read on
								// the next iteration.
								if (mXMLSettingsParser.getName().equals("key"))
								{
									keyName = mXMLSettingsParser.nextText();
									
									if (keyName.equals("Title"))
									{
										mXMLSettingsParser.nextTag();
										mViewTitles.add(mXMLSettingsParser.nextText());
									}

									else if (keyName.equals("Content"))
									{
										mXMLSettingsParser.nextTag();	
										mViewContents.add(mXMLSettingsParser.nextText());
									}

									else if (keyName.equals("Button Icon On"))
									{
										mXMLSettingsParser.nextTag();
										mViewTabIconsActive.add(mXMLSettingsParser.nextText());
									}
	
									else if (keyName.equals("Button Icon Off"))
									{
										mXMLSettingsParser.nextTag();
										mViewTabIconsPassive.add(mXMLSettingsParser.nextText());
									}

								}	
							} while (!mXMLSettingsParser.getName().equals("array"));
						}
						else if (keyName.equals("Channel URL"))
						{
							mXMLSettingsParser.nextTag();		
							do
							{
								mXMLSettingsParser.nextTag();
								if (mXMLSettingsParser.getName().equals("string"))
									mChannelURLs.add(mXMLSettingsParser.nextText());
							} while (!mXMLSettingsParser.getName().equals("array"));
						}
						else if (keyName.equals("Channel Name"))
						{
							mXMLSettingsParser.nextTag();
							do
							{
								mXMLSettingsParser.nextTag();	
								if (mXMLSettingsParser.getName().equals("string"))
									mChannelNames.add(mXMLSettingsParser.nextText());
							} while (!mXMLSettingsParser.getName().equals("array"));
						}
						else if (keyName.equals("Channel Picture"))
						{
							mXMLSettingsParser.nextTag();
							do
							{
								mXMLSettingsParser.nextTag();	
								if (mXMLSettingsParser.getName().equals("string"))
									mChannelLogosFileName.add(mXMLSettingsParser.nextText());	
							} while (!mXMLSettingsParser.getName().equals("array"));
						}
						
					}

			    }
			    // next() moves past text and end tags too, so the outer loop sees every event up
			    // to END_DOCUMENT.
			    eventType = mXMLSettingsParser.next();
			}	
		}
		catch (Exception e)
		{
			mErrorOnSettingsParsingFlag = true;
			e.printStackTrace();
		}
		finally
		{
			// Runs after success or failure; settingsInput is still null if the parser factory
			// failed before open().
			MiscUtils.closeQuietly(settingsInput);
		}
		
		
	}
	
	
	/**
	 * Counts come from titles and names only, so they can differ from the sizes of the other lists
	 * in that group.
	 */
	public int getViewCount() { return mViewTitles.size(); }
	public int getChannelCount() { return mChannelNames.size(); }

	
	//Methods to return 
	public boolean hadParsingErrors() { return mErrorOnSettingsParsingFlag; }
	public boolean getAmazonEnabledFlag() { return mAmazonEnabledFlag; }
	public boolean getAdvertisementsEnabledFlag() { return mAdvertisementsEnabledFlag; }
	public int getAdBannerRefreshSeconds() { return mAdBannerIntervalSeconds; }
	public String getAdBannerURL() { return mAdBannerURL; }
	public String getApplicationID() { return mApplicationID; }
	public String getApplicationVersion() { return mApplicationVersion; }
	

	/**
	 * These return the internal lists themselves, so a caller that modifies one changes what every
	 * later caller sees.
	 */
	public ArrayList<String> getViewTitles() { return mViewTitles; }
	public ArrayList<String> getViewContents() { return mViewContents; }
	public ArrayList<String> getViewTabIconsActive() { return mViewTabIconsActive; }
	public ArrayList<String> getViewTabIconsPassive() { return mViewTabIconsPassive; }

	 
	public ArrayList<String> getChannelURLs() { return mChannelURLs; }
	public ArrayList<String> getChannelNames() { return mChannelNames; }
	public ArrayList<String> getChannelLogosFileName() { return mChannelLogosFileName; }

	
	
}
