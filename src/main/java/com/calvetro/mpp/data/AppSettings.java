/*
 * Keeps the app's persisted settings behind one lazily created shared instance, backed by two
 * Android SharedPreferences stores. The private file named by PREFS_NAME holds server-supplied
 * behaviors, tokens, counters and cached values. The default preferences hold credentials, account
 * and push flags, text size, story count and diagnostics options. handleBehaviorAttributes copies
 * behavior attributes from a parsed XML element into the private file, or onto single bookmarks
 * when they come per path. Most behavior getters then read that file and fall back to
 * Configuration when the stored string is empty or no application context exists, and every setter
 * commits at once and does nothing without a context.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.lang.reflect.Method;
import java.util.Date;

import org.xml.sax.Attributes;

/**
 * Apart from the behavior-name list, the instance has no state of its own, so each call reads the
 * preference store afresh and a value committed by one setter is what the next getter sees.
 */
public class AppSettings {

	/**
	 * Private file opened with mode 0 (Context.MODE_PRIVATE). A key written to this file is not
	 * seen by a getter that reads the default preferences, and the reverse also holds, so each key
	 * must stay with the store its getter and setter use.
	 */
	private static final String PREFS_NAME = "app_settings";
	
	/**
	 * Credential keys kept as strings in the default preferences; every getter for them returns an
	 * empty string when the key was never set or no context exists.
	 */
	private static final String DPASSWORD = "d_pw";
	private static final String DUSERNAME = "d_user";
	private static final String PASSWORD = "pw";
	private static final String USERNAME = "user";
	private static final String AUTH_PASSWORD = "auth_pw";
	private static final String AUTH_USERNAME = "auth_user";
	private static final String AUTH_TOKEN = "auth_t";
	
	/**
	 * Both keys live in the default preferences; getFBSession reads FBSESSION only when
	 * Configuration's SDK flag is off, while setFBSession writes it either way.
	 */
	private static final String FBSESSION = "fb_session";
	private static final String BROWSEABLE = "browseable";
	/**
	 * Prefix put in front of every stored root token, and also the value getRootToken returns when
	 * no token was ever stored; setRootToken("abc") stores "-1,abc".
	 */
	private static final String EMPTY_TOKEN = "-1,";
	private static final String ROOTTOKEN = "root_token";

	/**
	 * Flags in the default preferences that read as false when absent; resetPushOptinShown removes
	 * the first two so both read false again.
	 */
	private static final String PUSH_OPTIN_SHOWN = "push_optin_shown";
	private static final String PUSH_ALERTS_ENABLED = "push.enabled";
	private static final String TC_ACCEPTED = "tc_accepted";
	
	/**
	 * Key under which setUserAuthorized and getUserAuthorized keep their string value in the
	 * private file.
	 */
	private static final String USER_AUTHORIZED = "last_updated";
	private static final String AUTH_WL = "wl";
	private static final String DUPACCOUNT = "dup";
	private static final String THUMBNAILS = "images";
	/**
	 * Stored as a decimal string; Configuration's property of the same name is the default that
	 * getNumStories uses when the preference is missing.
	 */
	private static final String MAX_ITEMS = "max_items_per_feed";	
	/**
	 * Stored as a float string such as "14.0", so getTextSize parses it on every read.
	 */
	private static final String TEXTSIZE = "text_size";
	/**
	 * Holds an int that setMarketChangeMode flips between 0 and 1.
	 */
	private static final String CHANGEMODE = "change_mode";
	private static final String TPASSWORD = "twitter_pw";
	private static final String TUSERNAME = "twitter_user";
	/**
	 * Unlike the neighbouring keys, these two are kept in the private file, not in the default
	 * preferences.
	 */
	private static final String TOPTAB = "top_tab";
	private static final String TOPBOOKMARK = "top_bookmark";
	
	/**
	 * Version string last written by updateSavedVersion, in the default preferences; isUpgrade
	 * compares it with Configuration.getMppVersion().
	 */
	private static final String MPP_VERSION = "mpp_version";
	/**
	 * Both are computed once and then cached in the private file; after the first non-empty write,
	 * later changes in Configuration no longer reach getCarrier or getDistribution.
	 */
	private static final String CARRIER = "carrier";
	private static final String DISTRIBUTION = "distribution";
	/**
	 * Int counter in the private file, raised by incrementLaunchCount and showRateIt and set back
	 * to 0 by resetLaunchCount.
	 */
	private static final String APP_LAUNCH_COUNT = "launch_count";

	/**
	 * Epoch milliseconds of the last catalog check; a stored 0, or no value at all, makes the next
	 * isCatalogExpired call report expiry.
	 */
	private static final String LAST_CATALOG_REQUEST = "last_catalog_request";

	/**
	 * Diagnostics options live in the default preferences: one boolean and two ints.
	 */
	private static final String DIAGNOSTICS_ENABLED = "diag_enabled";
	private static final String DIAGNOSTICS_LOGLEVEL = "diag_loglevel";
	private static final String DIAGNOSTICS_ENVIRONMENT = "diag_environment";	
	
	/**
	 * Epoch milliseconds written by incrementLaunchCount and read by getSessionDuration.
	 */
	private static final String SESSION_START = "session_start";
	
	
	
	/**
	 * Attribute names that handleBehaviorAttributes looks for, in this order. A behavior constant
	 * not in this list, such as the layout keys, the store URL key or the itemsv and nav names, is
	 * not copied from the XML by that method. Naming constants declared further down is fine
	 * because they are compile-time constants.
	 */
	private String[] strBehaviors = {
		AppSettings.b_link_open_with,
		AppSettings.b_undated,		
		AppSettings.b_nothumb,
		AppSettings.b_noimage,
		AppSettings.b_noimagelinks,
		AppSettings.b_productid,
		AppSettings.b_tc_about_enabled,
		AppSettings.b_tc_link,
		AppSettings.b_ugc_enabled,
		AppSettings.b_ugc_email,
		
		AppSettings.b_match_app_button,
		AppSettings.b_match_app_button_launch,
		AppSettings.b_match_app_button_url,
		
		AppSettings.b_ads_provider,
		AppSettings.b_ads_allowclose,
		AppSettings.b_ads_articles_allowclose,
		AppSettings.b_ads_articles_show,
		AppSettings.b_ads_articles_show_every,
		AppSettings.b_ads_articles_show_offset,
		AppSettings.b_ads_articles_show_max,
		AppSettings.b_ads_show_list_top_fixed,
		AppSettings.b_ads_show_list_bottom_fixed,
		AppSettings.b_ads_show_list_top_inline,
		AppSettings.b_ads_show_list_bottom_inline,
		AppSettings.b_ads_show_homescreen_top_fixed,
		AppSettings.b_ads_show_homescreen_bottom_fixed,
		AppSettings.b_ads_show_homescreen_top_inline,
		AppSettings.b_ads_show_homescreen_bottom_inline,
		AppSettings.b_ads_description_show,
		AppSettings.b_ads_fullstory_show,
		AppSettings.b_ads_interstitial_enabled,
		AppSettings.b_ads_interstitial_session_initial,
		AppSettings.b_ads_interstitial_session_every,
		AppSettings.b_ads_interstitial_session_max,
		AppSettings.b_ads_interstitial_limit,
		AppSettings.b_ads_interstitial_type,

		AppSettings.b_ads_show_top,
		AppSettings.b_ads_show_detail_top_fixed,
		AppSettings.b_ads_show_detail_bottom_fixed,
		AppSettings.b_ads_show_detail_top_inline,
		AppSettings.b_ads_show_detail_bottom_inline,
		AppSettings.b_ads_min_refresh_interval,
		AppSettings.b_ads_send_location,
		AppSettings.b_ads_brand_keywords,
		AppSettings.b_ads_itemview_provider,
		AppSettings.b_ads_details_provider,
		
		AppSettings.b_admarvel_siteid,
		AppSettings.b_admarvel_partnerid,
		AppSettings.b_rhythm_interstitial_siteid,
		AppSettings.b_nexage_mediation_url,
		AppSettings.b_nexage_siteid,
		AppSettings.b_admob_cofilter,
		AppSettings.b_admob_partnerid,
		AppSettings.b_xad_partnerid,
		AppSettings.b_greystripe_siteid,
		AppSettings.b_flurry_partnerid,
		
		AppSettings.b_upgrade_clear_cache,
		AppSettings.b_upgrade_reset_user,
	};
	
	
	/**
	 * Behavior attribute names
	 */
	public static final String b_productid = "prodid";
	
	/**
	 * On/off behaviors stored as strings; their getters treat only "1" as true and any other
	 * non-empty value as false.
	 */
	public static final String b_nothumb = "nothumb";
	public static final String b_noimage = "noimage";
	public static final String b_noimagelinks = "noimagelinks";
	public static final String b_undated = "undated";
	public static final String b_link_open_with = "link_open_with";

	public static final String b_upgrade_clear_cache = "upgrade_clear_cache";
	public static final String b_upgrade_reset_user = "upgrade_reset_user";
	
	public static final String b_itemsv1 = "itemsv1";
	public static final String b_itemsv2 = "itemsv2";
	public static final String b_itemsv3 = "itemsv3";
	public static final String b_itemsv4 = "itemsv4";
	public static final String b_itemsv5 = "itemsv5";
	public static final String b_itemsv6 = "itemsv6";
	public static final String b_itemsv7 = "itemsv7";
	public static final String b_itemsv8 = "itemsv8";
	public static final String b_itemsv9 = "itemsv9";
	public static final String b_itemsv10 = "itemsv10";
	public static final String b_itemsv11 = "itemsv11";
	
	public static final String b_nav1 = "nav1";
	public static final String b_nav2 = "nav2";
	public static final String b_nav3 = "nav3";
	public static final String b_nav4 = "nav4";
	public static final String b_nav5 = "nav5";
	public static final String b_nav6 = "nav6";
	public static final String b_nav7 = "nav7";
	public static final String b_nav8 = "nav8";
	public static final String b_nav9 = "nav9";
	public static final String b_nav10 = "nav10";
	
	/**
	 * The first is an on/off flag read by getTermsConditionsAboutEnabled; the second is a link
	 * string returned as stored.
	 */
	public static final String b_tc_about_enabled = "tc_aboutenabled";
	public static final String b_tc_link = "tc_link";
	
	public static final String b_ugc_enabled = "ugc_enabled";
	public static final String b_ugc_email = "ugc_email";
	
	/**
	 * Layout values are stored as integer strings in the private file; each layout getter seeds
	 * its key from Configuration on the first read.
	 */
	public static final String b_navigator_layout = "navigator_layout";		
	public static final String b_news_items_layout = "news_items_layout";		
	public static final String b_story_detail_layout = "story_detail_layout";
	
	public static final String b_match_app_button = "match_app_button";
	public static final String b_match_app_button_launch = "match_app_button_launch";
	public static final String b_match_app_button_url = "match_app_button_url";

	/**
	 * Ads behaviors: string ones are returned as stored, numeric ones go through
	 * Utils.ParseInteger, and on/off ones compare with "1".
	 */
	public static final String b_ads_provider = "ads_provider";
	public static final String b_ads_allowclose = "ads_allowclose";
	public static final String b_ads_articles_allowclose = "ads_articles_allowclose";
	public static final String b_ads_min_refresh_interval = "ads_min_refresh_interval";
	public static final String b_ads_articles_show_every = "ads_articles_show_every";
	public static final String b_ads_articles_show_offset = "ads_articles_show_offset";
	public static final String b_ads_articles_show_max = "ads_articles_show_max";
	public static final String b_ads_articles_show = "ads_articles_show";

	public static final String b_ads_show_list_top_fixed = "ads_show_list_top_fixed";
	public static final String b_ads_show_list_bottom_fixed = "ads_show_list_bottom_fixed";
	public static final String b_ads_show_list_top_inline = "ads_show_list_top_inline";
	public static final String b_ads_show_list_bottom_inline = "ads_show_list_bottom_inline";	
	
	public static final String b_ads_show_homescreen_top_fixed = "ads_show_homescreen_top_fixed";
	public static final String b_ads_show_homescreen_bottom_fixed = "ads_show_homescreen_bottom_fixed";
	public static final String b_ads_show_homescreen_top_inline = "ads_show_homescreen_top_inline";
	public static final String b_ads_show_homescreen_bottom_inline = "ads_show_homescreen_bottom_inline";
	
	public static final String b_ads_description_show = "ads_description_show";
	public static final String b_ads_fullstory_show = "ads_fullstory_show";
	
	public static final String b_ads_interstitial_enabled = "ads_interstitial_enabled";
	public static final String b_ads_interstitial_session_initial = "ads_interstitial_session_initial";
	public static final String b_ads_interstitial_session_every = "ads_interstitial_session_every";	
	public static final String b_ads_interstitial_session_max = "ads_interstitial_session_max";
	public static final String b_ads_interstitial_limit = "ads_interstitial_limit";
	public static final String b_ads_interstitial_type = "ads_interstitial_type";
	
	public static final String b_ads_show_top = "ads_show_top";
	public static final String b_ads_show_detail_top_fixed = "ads_show_detail_top_fixed";
	public static final String b_ads_show_detail_bottom_fixed = "ads_show_detail_bottom_fixed";
	public static final String b_ads_show_detail_top_inline = "ads_show_detail_top_inline";
	public static final String b_ads_show_detail_bottom_inline = "ads_show_detail_bottom_inline";
	public static final String b_ads_send_location = "ads_send_location";
	public static final String b_ads_brand_keywords = "ads_brand_keywords";
	public static final String b_ads_itemview_provider= "ads_itemview_provider";
	public static final String b_ads_details_provider = "ads_details_provider";
	
	/**
	 * Per-network identifiers, each returned verbatim by the getter of the same name and falling
	 * back to Configuration when empty.
	 */
	public static final String b_admarvel_siteid = "admarvel_siteid";
	public static final String b_admarvel_partnerid = "admarvel_partnerid";
	
	public static final String b_nexage_mediation_url = "nexage_mediation_url";
	public static final String b_nexage_siteid = "nexage_siteid";
	
	public static final String b_rhythm_interstitial_siteid = "rhythm_interstitial_siteid";
	
	public static final String b_admob_partnerid = "admob_partnerid";
	public static final String b_admob_cofilter = "admob_cofilter";
	
	public static final String b_xad_partnerid = "xad_partnerid";
	
	public static final String b_greystripe_siteid = "greystripe_siteid";
	
	public static final String b_yoc_siteid = "yoc_siteid";
	public static final String b_yoc_formatid = "yoc_formatid";
	public static final String b_yoc_pageid = "yoc_pageid";
	
	public static final String b_flurry_partnerid = "flurry_partnerid";
	
	public static final String b_store_url = "store_url";
	
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static AppSettings mInstance = null;

	/**
	 * Guards creation of mInstance so two threads calling getInstance at once still end up sharing
	 * one object.
	 */
	private static Object csLock = new Object();	
	
	private static String TAG = "AppSettings";
	
	
	
	/**
	 * Protected, so classes outside this package that are not subclasses must obtain the object
	 * through getInstance.
	 */
	protected AppSettings()
	{		
	}
	
	
	/**
	 * The whole check-and-create runs under csLock, so each call takes the lock, but the null
	 * check can never race with construction.
	 */
	public static AppSettings getInstance( )
	{
		synchronized ( csLock )
		{
	        if ( mInstance == null )
	        {
	        	mInstance = new AppSettings();
	        }
	        return mInstance;
		}        
	}
	
	
	/**
	 * For each name in strBehaviors, a non-empty attribute of that exact name is stored in the
	 * private file as an app-wide value. Otherwise the numbered variants name_0, name_1 and so on
	 * are scanned, and each "path,value" pair is applied to the bookmark for that path without
	 * touching preferences. A behavior absent from this element keeps whatever an earlier call
	 * stored, since nothing is removed. All app-wide values share one editor and one commit at the
	 * end.
	 */
	public void handleBehaviorAttributes(GroupDataCache dataCache, Attributes atts )
	{
		// Handle app behaviors
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
	        // Need to save settings for this user
	        SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
	        SharedPreferences.Editor editor = settings.edit();

			for ( String name : strBehaviors )
			{
		        String value = atts.getValue(name);
		        // An empty attribute counts as absent, so the numbered scan runs and any
		        // previously stored app-wide value for this name is left in place.
		        if ( value == null || value.length() <= 0 )
		        {
		        	// no top-level behavior, handle bookmark behaviors
		        	int index = 0;
		        	// Scans indices upward from 0 and stops at the first index that has no
		        	// attribute, so a gap hides every later entry. Example: ads_provider_0="p1,x"
		        	// and ads_provider_1="p2,y" are both read, then ads_provider_2 is missing and
		        	// the loop ends; if only _0 and _2 exist, _2 is never seen.
		        	while ( true )
		        	{
				        String behaviorname = name + "_" + Integer.toString(index);
				        value = atts.getValue(behaviorname);
				        // Incremented before any check, so the continue statements below move on
				        // to the next index instead of retrying the same one forever.
				        index++;
				        if ( value != null )
				        {
				        	// see if there is a pair separated by a comma
				        	if ( !value.contains(",") )
				        		continue;
				        	
				        	// split drops trailing empty strings, so "p1," yields one element and
				        	// "p1,x,y" yields three. Both fail the length check and are skipped
				        	// while the index still advances; "p1,x" gives path "p1" and value
				        	// "x".
				        	String[] pair = value.split(",");
				        	if ( pair.length != 2 )
				        		continue;
				        	
				        	// get bookmarkid for the path
				        	String path = pair[0];
				        	// The path must resolve to a non-empty bookmark id, and that id to an
				        	// existing bookmark; otherwise the pair is ignored.
				        	String bookmarkid = dataCache.getBookmarkIdFromPath(path);
				        	if ( bookmarkid.length() > 0 )
				        	{
				        		// get the behavior value
				        		value = pair[1];
				        		
				        		// get the bookmark for the id
				            	Bookmark b = dataCache.getBookmarkById(bookmarkid);
				            	if ( b != null) 
				            	{
				    		        Diagnostics.e(TAG, "Bookmark behavior id=" + bookmarkid + " " + name + "=" + value);
				            		// The value becomes a property on the in-memory bookmark under
				            		// the behavior's own name; this class does not persist it.
				            		b.setProperty(name, value);
				            	}
				        	}
				        }
				        else
				        {
				        	break;
				        }
		        	}
		        	
		        }
		        else
		        {
			        Diagnostics.i(TAG, name + "=" + value);
			        // The top-level value is staged on the shared editor and only reaches the file
			        // with the commit after the loop.
			        editor.putString(name, value);
		        }		        
			}
			
	        // One synchronous commit for every app-wide behavior found in this element.
	        editor.commit();		
		}
		
	}

	/**
	 * Writing 0 makes the next isCatalogExpired call see far more than 23 hours since the last
	 * request and report expiry. Writing the current time marks the catalog as just fetched, so
	 * checks within the next 23 hours report false.
	 */
	public void setCatalogExpired(boolean bExpired)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
	        SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
	        SharedPreferences.Editor editor = settings.edit();
	        if ( bExpired ) {
	        	editor.putLong(LAST_CATALOG_REQUEST, 0);
	        }
	        else {
			    Date d = new Date();
			    long st = d.getTime();		    
	        	editor.putLong(LAST_CATALOG_REQUEST, st);
	        }
	        
	        editor.commit();		
		}
		
	}

	
	/**
	 * Returns false without touching preferences when edit_favorites_usage is "always" or "never",
	 * and also when no context exists. Otherwise it compares now with the stored request time, and
	 * on expiry it also stores now, so of two calls in a row only the first can report true.
	 */
	public boolean isCatalogExpired()
	{
		boolean bExpired = false;
		
		if ( Configuration.edit_favorites_usage().equals("always") || Configuration.edit_favorites_usage().equals("never") )
		{
			bExpired = false;
		}
		else
		{
			Context context = Configuration.getApplicationContext();
			if ( context != null )
			{
		        SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
		        long lastupdate = settings.getLong(LAST_CATALOG_REQUEST, 0);

			    Date d = new Date();
			    long st = d.getTime();
			    
			    // the catalog expires after 23 hours
			    if ( (st - lastupdate) > 82800000L )
			    {
			    	// 82,800,000 ms is 23 × 3,600,000. With a stored 0 the difference is the whole
			    	// epoch time and the result is true; a call one hour later sees 3,600,000 ms
			    	// and returns false. Exactly 23 hours is not enough, since the test is
			    	// strictly greater.
			    	bExpired = true;
			    	
			        SharedPreferences.Editor editor = settings.edit();
		        	// Recording now here means the next 23 hours of calls return false even if
		        	// setCatalogExpired(false) is never called.
		        	editor.putLong(LAST_CATALOG_REQUEST, st);			    
			        editor.commit();		    	
			    }
			}
		}
		
		return bExpired;
	}
	

	
	/**
	 * Pattern shared by the on/off behaviors: a stored "1" is true, any other non-empty string
	 * such as "true" or "yes" is false, and only an empty or missing value, or no context, falls
	 * back to Configuration.
	 */
	public boolean getUserGeneratedContentEnabled()
	{
		Context context = Configuration.getApplicationContext();

		if ( context != null )
		{
			SharedPreferences sharedPref = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = sharedPref.getString(b_ugc_enabled, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return Configuration.userGeneratedContentEnabled();
	}
	
	/**
	 * A stored empty string is treated like no value, so Configuration's address is used whenever
	 * the private file has none.
	 */
	public String getUserGeneratedContentEmail()
	{
		String email = "";		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			email = settings.getString(b_ugc_email, "");
			if ( email.length() > 0 )
				return email;
		}
		
		email = Configuration.userGeneratedContentEmail();
		return email;
	}
	

	/**
	 * Same lookup as the email; b_store_url is not in strBehaviors, so handleBehaviorAttributes
	 * does not fill this key.
	 */
	public String getStoreURL()
	{
		String url = "";		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			url = settings.getString(b_store_url, "");
			if ( url.length() > 0 )
				return url;
		}		
		
		url = Configuration.storeUrl();
		return url;
	}

	/**
	 * Unlike its neighbours this has no Configuration fallback: with no stored id, or no context,
	 * the result is the empty string.
	 */
	public String getProductid()
	{
		String productId = "";		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			productId = settings.getString(b_productid, "");
			if ( productId.length() > 0 )
				return productId;
		}
		
		return productId;
	}
	
	
	/**
	 * The prefix is always prepended, so setRootToken("abc") stores "-1,abc" and getRootToken
	 * later returns exactly that; passing "" stores the bare prefix.
	 */
	public void setRootToken(String token)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(AppSettings.ROOTTOKEN, EMPTY_TOKEN+token);
			editor.commit();
		}
	}
	
	/**
	 * With a context but no stored token the result is the bare prefix "-1,", while with no
	 * context it is "", so callers can see either form meaning no token.
	 */
	public String getRootToken()
	{
		String rootToken = "";
		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			rootToken = settings.getString(ROOTTOKEN, EMPTY_TOKEN);
		}
		return rootToken;
	}
	
	/** Sets the userAuthorized value.
	 * 
	 */
	public void setUserAuthorized(String userAuthorized)
	{
		// Overwrites any earlier value with one commit; getUserAuthorized reads it back from the
		// same key.
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
	        SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString(USER_AUTHORIZED, userAuthorized);
	        editor.commit();		
		}
	}
	
	/** Returns the stored userAuthorized value, "0" if none.
	 * 
	 */
	public String getUserAuthorized()
	{
		// Starts at "0" so the result is "0" both when no context exists and when nothing has been
		// stored yet.
		String updateTime = "0";
		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			updateTime = settings.getString(USER_AUTHORIZED, "0");			
		}
		return updateTime;
	}

	
	/** Returns the distribution type, saving Configuration's value the first time.
	 * 
	 */
	public String getDistribution()
	{
		String dist = "";
		Context context = Configuration.getApplicationContext();
		
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			dist = settings.getString(DISTRIBUTION, "");
			// The first call with a context copies Configuration.getDistribution() into the
			// private file, and after that the stored copy wins even if Configuration later
			// reports something else. An empty Configuration value is stored as empty, so the copy
			// is repeated on every call until a non-empty value arrives.
			if ( dist.length() == 0 )
			{
		        SharedPreferences.Editor editor = settings.edit();
				dist = Configuration.getDistribution();
				editor.putString(DISTRIBUTION, dist);
		        editor.commit();
			}
		}
		else
		{
			dist = Configuration.getDistribution();
		}
		
		return dist;
	}

	/**
	 * Returns a saved carrier if there is one; otherwise it derives one from the network operator
	 * name, saves it in the private file and returns it. Without a context nothing is matched or
	 * saved and Configuration.carrier() is returned as is.
	 */
	public String getCarrier()
	{
		// Configuration's carrier is the default that is returned and cached when no supported
		// entry matches.
		String carrier = Configuration.carrier();
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String savedCarrier = settings.getString(CARRIER, "");
			// Once any non-empty carrier has been saved, the operator name is never consulted
			// again.
			if ( savedCarrier.length() > 0 )
				return savedCarrier;
			
			SharedPreferences.Editor editor = settings.edit();
			
			// match the operator name against the supported carriers
			String[] carriers_supported = Configuration.carriers_supported().split(",");			
			if (carriers_supported.length > 0 ) {

				// Normalizes the operator name before matching: "A&B-Mobile" becomes "abmobile".
				// Only "-" and "&" are removed; spaces and other characters stay.
				String operatorname = Configuration.getOperatorName().toLowerCase().replace("-","").replace("&", "");
				// An exact match on this one code is replaced by the longer name before the
				// substring test, so it can hit the longer entry in the supported list.
				if ( operatorname.equals("vzw") )
					operatorname = "verizon";
					
				// Entries are tried in list order and the first one contained in the normalized
				// name wins. With supported "ab,cd" and operator "abmobile" the result is "ab".
				// Entries are not normalized, so they must already be lower case without "-" or
				// "&" to match.
				for ( String c : carriers_supported )
				{
					if ( operatorname.indexOf(c) != -1 ) {
						carrier = c;
						break;
					}
				}				
			}
			
			// The result is saved even when it is only Configuration's default, so a device whose
			// operator matches nothing keeps that default from then on.
			editor.putString(CARRIER, carrier);
			editor.commit();
		}
		return carrier;
	}

	
	/**
	 * Returns the value of the layout. If set, this gets priority over the one set in Configuration.
	 */
	public int navigator_layout()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_navigator_layout, "");
			// A stored value wins over Configuration. On the first read the Configuration default
			// is written as a string so later reads take this branch:
			// Configuration.navigator_layout() = 3 stores "3", and this and later calls return 3
			// until set_navigator_layout stores something else.
			if ( value.length() > 0 )
			{
				return Utils.ParseInteger(value);
			}
			else {
				set_navigator_layout( Integer.toString(Configuration.navigator_layout()) );
			}
		}
		
		return Configuration.navigator_layout();
	}

	/**
	 * Takes a string because the key holds the text that navigator_layout later parses; the value
	 * is stored without validation.
	 */
	public void set_navigator_layout( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(b_navigator_layout, value);
			editor.commit();
		}
	}
	
	
	/**
	 * Same seed-on-first-read scheme as navigator_layout, using the b_news_items_layout key and
	 * Configuration.itemsviewer_layout().
	 */
	public int itemsviewer_layout()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_news_items_layout, "");
			
			if ( value.length() > 0 )
			{
				return Utils.ParseInteger(value);
			}
			else {
				set_itemsviewer_layout( Integer.toString(Configuration.itemsviewer_layout()) );
			}
		}
		
		return Configuration.itemsviewer_layout();
	}
	
	
	/**
	 * Stores the text that itemsviewer_layout parses, without validation.
	 */
	public void set_itemsviewer_layout( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(b_news_items_layout, value);
			editor.commit();
		}
	}
	
	/**
	 * Same seed-on-first-read scheme as navigator_layout, using the b_story_detail_layout key and
	 * Configuration.detailviewer_layout().
	 */
	public int detailviewer_layout()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_story_detail_layout, "");
			if ( value.length() > 0 )
			{
				return Utils.ParseInteger(value);
			}
			else {
				set_detailviewer_layout( Integer.toString(Configuration.detailviewer_layout() ) );
			}
		}
		
		return Configuration.detailviewer_layout();
	}
	
	/**
	 * Stores the text that detailviewer_layout parses, without validation.
	 */
	public void set_detailviewer_layout( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(b_story_detail_layout, value);
			editor.commit();
		}
	}
	

	/**
	 * The fallback is Configuration.default_ad_method(), not a method named after the key.
	 */
	public String ads_provider()
	{
		Context context = Configuration.getApplicationContext();
		
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_provider, "");
			if ( value.length() > 0 ) 
				return value;
		}
		
    	return Configuration.default_ad_method();
	}

	/**
	 * A non-empty stored provider overrides Configuration's item-view provider.
	 */
	public String ads_itemview_provider()
	{

		Context context = Configuration.getApplicationContext();		
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_itemview_provider, "");
			if ( value.length() > 0 )
				return value;
		}

		return Configuration.ads_itemview_provider();
	}

	/**
	 * A non-empty stored provider overrides Configuration's details provider.
	 */
	public String ads_details_provider()
	{
		Context context = Configuration.getApplicationContext();		
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_details_provider, "");
			if ( value.length() > 0 )
				return value;
		}

		return Configuration.ads_details_provider();
	}
	
	/**
	 * Both upgrade flags are in strBehaviors, so a server attribute of "1" turns them on and any
	 * other non-empty value turns them off regardless of Configuration.
	 */
	public boolean upgrade_clear_cache()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_upgrade_clear_cache, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}				
		
		return Configuration.upgrade_clear_cache();
		
	}

	/**
	 * Same "1"-means-true rule as upgrade_clear_cache, with Configuration.upgrade_reset_user() as
	 * fallback.
	 */
	public boolean upgrade_reset_user()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_upgrade_reset_user, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}				
		
		return Configuration.upgrade_reset_user();
		
	}
	
	public int link_open_with()
	{
//		open link with 0 = modal,1 = browser,2 = frame
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_link_open_with, "");
			
			// Matching is exact and case-sensitive: "browser" gives 1 and "frame" gives 2, while
			// "Browser" or any unknown word gives 0, the same as "modal". Only an empty or missing
			// value reaches Configuration.
			if ( value.length() > 0 ) {
				return value.equals( "modal") ? 0 : value.equals("browser") ? 1 : value.equals("frame") ? 2 : 0;
			}
		}				
		
		return Configuration.link_open_with();
	}
	

	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.undated().
	 */
	public boolean undated()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);				
			String value = settings.getString(b_undated, "");			
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}				
		
		return Configuration.undated();
	}

	
	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.noimage().
	 */
	public boolean noimage()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_noimage, "");		
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return Configuration.noimage();
	}

	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.noimagelinks().
	 */
	public boolean noimagelinks()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_noimagelinks, "");		
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return Configuration.noimagelinks();
	}

	
	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.nothumb().
	 */
	public boolean nothumb()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_nothumb, "");		
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return Configuration.nothumb();
	}

	
	
	/**
	 * Only "1" enables interstitials; an empty or missing value defers to Configuration.
	 */
	public boolean ads_interstitial_enabled()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_enabled, "");		
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return Configuration.ads_interstitial_enabled();
	}

	/**
	 * Numeric ads behaviors are parsed with Utils.ParseInteger, so a stored "3" gives 3; what a
	 * non-numeric string gives is decided by that helper, not by Configuration.
	 */
	public int ads_interstitial_session_initial()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_session_initial, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}
		
		return Configuration.ads_interstitial_session_initial();
	}

	/**
	 * Parsed like ads_interstitial_session_initial, with Configuration's value used only when
	 * nothing is stored.
	 */
	public int ads_interstitial_session_every()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_session_every, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}
		
		return Configuration.ads_interstitial_session_every();
	}
	
	/**
	 * Parsed like ads_interstitial_session_initial, with Configuration's value used only when
	 * nothing is stored.
	 */
	public int ads_interstitial_session_max()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_session_max, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}
		
		return Configuration.ads_interstitial_session_max();
	}

	/**
	 * Parsed like ads_interstitial_session_initial, with Configuration's value used only when
	 * nothing is stored.
	 */
	public int ads_interstitial_limit()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_limit, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}
		
		return Configuration.ads_interstitial_limit();
	}
	
	/**
	 * A stored type string is returned unchanged, with no check against known types.
	 */
	public String ads_interstitial_type()
	{
		Context context = Configuration.getApplicationContext();		
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_interstitial_type, "");
			if ( value.length() > 0 )
				return value;
		}

		return Configuration.ads_interstitial_type();
	}

	
	/**
	 * There is no Configuration fallback here: without a stored "1", including when no context
	 * exists, the answer is false.
	 */
	public boolean ads_allowclose()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) {
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_allowclose, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return false;
		
	}

	/**
	 * As with ads_allowclose, false is returned unless the private file holds "1".
	 */
	public boolean ads_articles_allowclose()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) {
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_articles_allowclose, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
		
		return false;
		
	}
	
	/**
	 * Parsed integer; Configuration supplies the interval only when nothing is stored.
	 */
	public int ads_min_refresh_interval()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_min_refresh_interval, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}

		return Configuration.ads_min_refresh_interval();
	}


	/**
	 * Parsed integer; Configuration supplies the spacing only when nothing is stored.
	 */
	public int ads_articles_show_every()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_articles_show_every, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}

		return Configuration.ads_articles_show_every();
	}

	/**
	 * Parsed integer; Configuration supplies the offset only when nothing is stored.
	 */
	public int ads_articles_show_offset()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_articles_show_offset, "");			
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}		
		return Configuration.ads_articles_show_offset();
	}

	/**
	 * Parsed integer; Configuration supplies the maximum only when nothing is stored.
	 */
	public int ads_articles_show_max()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_articles_show_max, "");		
			if ( value.length() > 0 )
				return Utils.ParseInteger(value);
		}
		
		return Configuration.ads_articles_show_max();
	}

	
	
	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.
	 */
	public boolean ads_articles_show()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_articles_show, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
			
		}
		return Configuration.ads_articles_show();
	}

	
	/**
	 * The list, homescreen and detail placement flags below all use the "1"-means-true rule and
	 * defer to the Configuration method of the same name.
	 */
	public boolean ads_show_list_top_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_list_top_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_list_top_inline();
	}
	
	
	public boolean ads_show_list_bottom_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_list_bottom_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_list_bottom_inline();
	}
	
	
	public boolean ads_show_list_top_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_list_top_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_list_top_fixed();
	}
	
	
	public boolean ads_show_list_bottom_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_list_bottom_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_list_bottom_fixed();
	}

	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.
	 */
	public boolean ads_description_show()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_description_show, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_description_show();
	}
	
	public boolean ads_fullstory_show()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_fullstory_show, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_fullstory_show();
	}

	/**
	 * Only "1" counts as true; an empty or missing value defers to Configuration.
	 */
	public boolean ads_show_top()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_top, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_top();
	}

	public boolean ads_show_detail_top_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_detail_top_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_detail_top_fixed();
	}
	
	
	public boolean ads_show_detail_bottom_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_detail_bottom_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_detail_bottom_fixed();
	}

	
	
	public boolean ads_show_detail_top_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_detail_top_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_detail_top_inline();
	}

	public boolean ads_show_detail_bottom_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_detail_bottom_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_detail_bottom_inline();
	}
	
	
	public boolean ads_show_homescreen_top_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_homescreen_top_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_homescreen_top_fixed();
	}
	
	
	public boolean ads_show_homescreen_bottom_fixed()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_homescreen_bottom_fixed, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_homescreen_bottom_fixed();
	}

	
	
	public boolean ads_show_homescreen_top_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_homescreen_top_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_homescreen_top_inline();
	}

	public boolean ads_show_homescreen_bottom_inline()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_show_homescreen_bottom_inline, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_show_homescreen_bottom_inline();
	}

	
	
	/**
	 * Only "1" counts as true; an empty or missing value defers to
	 * Configuration.ads_send_location().
	 */
	public boolean ads_send_location()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_send_location, "");
			if ( value.length() > 0 )
				return (value.equals("1")) ? true : false;
		}
				
		return Configuration.ads_send_location();
	}

	/**
	 * The identifier getters below share one rule: a non-empty stored string is returned verbatim,
	 * otherwise the Configuration method of the same name answers.
	 */
	public String admarvel_siteid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_admarvel_siteid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.admarvel_siteid();				
	}

	/**
	 * Keywords are returned as one stored string; no splitting or trimming happens here.
	 */
	public String ads_brand_keywords()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_ads_brand_keywords, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.ads_brand_keywords();				
	}

	public String rhythm_interstitial_siteid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_rhythm_interstitial_siteid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.rhythm_interstitial_siteid();				
	}

	
	public String admarvel_partnerid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_admarvel_partnerid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.admarvel_partnerid();				
	}
	
	
	
	public String nexage_siteid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_nexage_siteid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.nexage_siteid();				
	}
	
	public String nexage_mediation_url()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_nexage_mediation_url, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.nexage_mediation_url();				
	}
	
	public String xad_partnerid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_xad_partnerid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.xad_partnerid();				
	}
	
	public String admob_partnerid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_admob_partnerid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.admob_partnerid();				
	}
	
	/**
	 * The method name differs from its key constant b_admob_cofilter, but the lookup follows the
	 * same rule as the other identifiers.
	 */
	public String admob_co_filter()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_admob_cofilter, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.admob_co_filter();				
	}

	/**
	 * These three keys are not in strBehaviors, so handleBehaviorAttributes does not fill them and
	 * the Configuration values answer unless a stored value exists.
	 */
	public String yoc_siteid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_yoc_siteid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.yoc_siteid();				
	}

	
	public String yoc_formatid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_yoc_formatid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.yoc_formatid();				
	}
	
	
	public String yoc_pageid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_yoc_pageid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.yoc_pageid();				
	}

	public String flurry_partnerid()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null ) 
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = settings.getString(b_flurry_partnerid, "");		
			if ( value.length() > 0 )
				return value;
		}
		return Configuration.flurry_partnerid();				
	}

	
	/**
	 * Kept in the private file; getTopBookmark returns it as is.
	 */
	public void setTopBookmark(String bmId)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(TOPBOOKMARK, bmId);
			editor.commit();
		}
	}
	
	
	/**
	 * An empty string means no top bookmark has been set, or no context exists.
	 */
	public String getTopBookmark()
	{
		String bmId = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			bmId = settings.getString(TOPBOOKMARK, "");
		}
		
		return bmId;
	}

	
	/**
	 * Stores the id in the private file under TOPTAB, separately from the top bookmark.
	 */
	public void setTopTab(String bmId)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(TOPTAB, bmId);
			editor.commit();
		}
	}
	
	
	/**
	 * An empty string means no top tab has been set, or no context exists.
	 */
	public String getTopTab()
	{
		String bmId = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			bmId = settings.getString(TOPTAB, "");
		}
		
		return bmId;
	}


	public float getTextSize()
	{
		float size = 14;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			// The string default "14.0" covers a missing key; without a context the float default
			// 14 is returned without parsing.
			size = Utils.ParseFloat( mPrefs.getString(TEXTSIZE, "14.0"));
		}		
		return size;
	}
	
	
	/**
	 * Stores the text as given; getTextSize parses it later, so it should be a float string.
	 */
	public void setTextSize( String size )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(TEXTSIZE, size);
			editor.commit();
		}
	}

	
	/**
	 * Float.toString keeps the stored form parseable by getTextSize: 16.5f is stored as "16.5" and
	 * 14f as "14.0".
	 */
	public void setTextSize( float size )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(TEXTSIZE, Float.toString(size) );
			editor.commit();
		}
	}

	
	/** Gets the market change mode.
	 */
	public int getMarketChangeMode()
	{
		// The mode is 0 both when nothing is stored and when no context exists.
		int mode = 0;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			mode = mPrefs.getInt(CHANGEMODE, 0);
		}
		return mode;
	}
	
	/**
	 * Flips the stored mode: 0 becomes 1, and 1 or any other non-zero value becomes 0, then
	 * commits at once.
	 */
	public void setMarketChangeMode()
	{
		int mode = 0;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			mode = (mPrefs.getInt(CHANGEMODE, 0) == 0) ? 1 : 0;
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putInt(CHANGEMODE, mode);
			editor.commit();					
		}
	}
	
	public int getNumStories()
	{
		// Configuration's property is read first so it can act as the default when the preference
		// is missing; the preference string, when present, replaces it before parsing.
		String maxStories = Configuration.getProperty(MAX_ITEMS);
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);;		
			maxStories = mPrefs.getString(MAX_ITEMS, maxStories);
		}
		return Utils.ParseInteger(maxStories);
	}
	
	/**
	 * Stored as a decimal string so the same key can be parsed by getNumStories: 25 is stored as
	 * "25".
	 */
	public void setNumStories(int count)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(MAX_ITEMS, Integer.toString(count));
			editor.commit();
		}
	}
	
	
	/**
	 * Reports whether the recorded version differs from Configuration.getMppVersion(). Example:
	 * saved "2.0" and current "2.1" gives true until updateSavedVersion records "2.1". Without a
	 * context the saved version is "" and the result is true unless the current version is also
	 * "".
	 */
	public boolean isUpgrade()
	{
		Context context = Configuration.getApplicationContext();
		String savedVersion = "";
		if ( context != null ) 
		{
			SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			savedVersion = sharedPref.getString(MPP_VERSION, "");
			// No saved version and no stored user is treated as a fresh install: the current
			// version is recorded and used, so the result is false. A missing version with an
			// existing user still compares "" and reports an upgrade.
			if ( savedVersion.length() == 0 && AppSettings.getInstance().getUser().length() == 0 )
			{
				savedVersion = Configuration.getMppVersion();
				updateSavedVersion();
			}
		}

		boolean bUpdate = !savedVersion.equals(Configuration.getMppVersion());
		return bUpdate;
	}

	
	/**
	 * Records the current version, after which isUpgrade returns false until Configuration reports
	 * a different one.
	 */
	public void updateSavedVersion()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();						
			editor.putString(MPP_VERSION, Configuration.getMppVersion());
			editor.commit();
		}
	}

	
	/**
	 * Boolean in the default preferences, false when never set or when no context exists.
	 */
	public boolean getAccountExists()
	{
		boolean ret = false;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);;		
			ret = mPrefs.getBoolean(DUPACCOUNT, false);
		}		
		return ret;
	}

	/**
	 * Writes the flag read by getAccountExists under the DUPACCOUNT key.
	 */
	public void setAccountExists(boolean dup)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(DUPACCOUNT, dup);
			editor.commit();		
		}		
	}

	/**
	 * Reads false when never set, after resetPushOptinShown, or without a context.
	 */
	public boolean getPushAlertsEnabled()
	{
		boolean bEnabled = false;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			bEnabled = mPrefs.getBoolean(PUSH_ALERTS_ENABLED, false);
		}	
		return bEnabled;
	}

	public void setPushAlertsEnabled(boolean bEnabled)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(PUSH_ALERTS_ENABLED, bEnabled);
			editor.commit();		
		}		
	}
	
	/**
	 * Reads false when never set, after resetPushOptinShown, or without a context.
	 */
	public boolean getPushOptinShown()
	{
		boolean bShown = false;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			bShown = mPrefs.getBoolean(PUSH_OPTIN_SHOWN, false);
		}	
		return bShown;
	}

	/**
	 * Only ever writes true; resetPushOptinShown is the way back to false.
	 */
	public void setPushOptinShown()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(PUSH_OPTIN_SHOWN, true);
			editor.commit();		
		}		
	}
	
	
	/**
	 * Removes both the opt-in flag and the alerts flag in one commit, so both getters return their
	 * false default afterwards.
	 */
	public void resetPushOptinShown()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(PUSH_OPTIN_SHOWN);
			editor.remove(PUSH_ALERTS_ENABLED);
			editor.commit();		
		}		
	}
		
	
	/**
	 * Reads false when never set, after resetTermsConditionsAccepted, or without a context.
	 */
	public boolean getTermsConditionsAccepted()
	{
		boolean bEnabled = false;
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			bEnabled = mPrefs.getBoolean(TC_ACCEPTED, false);
		}	
		return bEnabled;
	}

	public void setTermsConditionsAccepted()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(TC_ACCEPTED, true);
			editor.commit();		
		}
	}

	/**
	 * Writes false explicitly instead of removing the key; getTermsConditionsAccepted reads both
	 * the same way.
	 */
	public void resetTermsConditionsAccepted()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(TC_ACCEPTED, false);
			editor.commit();		
		}
	}

	
	/**
	 * Read from the private file, unlike the acceptance flag above, which lives in the default
	 * preferences; only "1" counts as true.
	 */
	public boolean getTermsConditionsAboutEnabled()
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = mPrefs.getString(b_tc_about_enabled, "");
			if ( value.length() > 0 )
			{	
				return (value.equals("1")) ? true : false;
			}
		}
		
		return Configuration.termsConditionsAboutEnabled();
	}
	
	
	/**
	 * A non-empty stored link overrides Configuration's link.
	 */
	public String getTermsConditionsLink()
	{		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			String value = mPrefs.getString(b_tc_link, "");
			if ( value.length() > 0 )
				return(value);
		}
		
		return Configuration.getTermsConditionsLink();
	}
	
	/**
	 * isUpgrade treats an empty result here as part of the sign of a first install.
	 */
	public String getUser()
	{
		String name = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			name = mPrefs.getString(USERNAME, "");
		}
		return name;
	}

	/**
	 * Writing the user name also changes how isUpgrade handles a missing saved version.
	 */
	public void setUser( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(USERNAME, value);
			editor.commit();		
		}		
	}
	
	/**
	 * Empty when never set or when no context exists.
	 */
	public String getPassword()
	{
		String pwd = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			pwd = mPrefs.getString(PASSWORD, "");
		}
		return pwd;
	}

	public void setPassword( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(PASSWORD, value);
			editor.commit();		
		}		
	}
	
	/**
	 * Empty when never set or when no context exists.
	 */
	public String getAuthToken()
	{
		String token = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			token = mPrefs.getString(AUTH_TOKEN, "");
		}
		return token;
	}

	public void setAuthToken( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(AUTH_TOKEN, value);
			editor.commit();		
		}		
	}

	
	/**
	 * Empty when never set or when no context exists.
	 */
	public String getAuthUser()
	{
		String name = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			name = mPrefs.getString(AUTH_USERNAME, "");
		}
		return name;
	}

	public void setAuthUser( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(AUTH_USERNAME, value);
			editor.commit();		
		}		
	}

	
	/**
	 * Empty when never set or when no context exists.
	 */
	public String getAuthPassword()
	{
		String name = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			name = mPrefs.getString(AUTH_PASSWORD, "");
		}
		return name;
	}

	public void setAuthPassword( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(AUTH_PASSWORD, value);
			editor.commit();		
		}		
	}
	
	/**
	 * Defaults to "0" rather than the empty string used by the other credential getters.
	 */
	public String getAuthWL()
	{
		String name = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			name = mPrefs.getString(AUTH_WL, "0");
		}
		return name;
	}

	public void setAuthWL( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(AUTH_WL, value);
			editor.commit();		
		}		
	}

	
	
	/**
	 * Empty when never set or when no context exists.
	 */
	public String getTwitterUser()
	{
		String name = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			name = mPrefs.getString(TUSERNAME, "");
		}
		return name;
	}

	/**
	 * Empty when never set or when no context exists.
	 */
	public String getTwitterPassword()
	{
		String pwd = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			pwd = mPrefs.getString(TPASSWORD, "");
		}
		return pwd;
	}
	
	public void setTwitterUser( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(TUSERNAME, value);
			editor.commit();		
		}		
	}
	
	/**
	 * With Configuration's SDK flag on, the result comes from a session store class found by name
	 * at run time, giving "1" when it reports a login and "" otherwise. With the flag off, the
	 * stored FBSESSION string is returned. Any failure in the run-time lookup is logged and yields
	 * "".
	 */
	public String getFBSession()
	{
		String session = "";
		Context context = Configuration.getApplicationContext();
		if ( Configuration.facebookSDKEnabled() ) {

			try {
				
				// Loaded by name so this class compiles and runs without a compile-time dependency
				// on it; a missing class throws ClassNotFoundException, which the catch below
				// handles.
				Class<?> sessionStore = Class.forName( "com.calvetro.facebook.SessionStore" );
				Object isLoggedIn = null;
				if ( sessionStore != null ) {
				
					Method[] methods = sessionStore.getMethods();
					// The first public method named loggedIn is invoked as a static method with
					// the context as its only argument; if none exists, isLoggedIn stays null and
					// the result is "".
					for ( Method m : methods ) {
						
						String name = m.getName();
						if ( name.equals( "loggedIn" ) ) {
							isLoggedIn = m.invoke( null, context );
							break;
						}
					}
					
					// Only a Boolean true gives "1"; false, null or a result of another type
					// leaves the session as "".
					if ( isLoggedIn != null ) {
						if ( isLoggedIn instanceof Boolean ) {
							boolean bLoggedIn = (Boolean) isLoggedIn;
							if ( bLoggedIn ) {
								session = "1";
							}
						}
					}
				}

			} catch ( Exception e ) {
				// Reflection failures, such as a missing class, wrong arguments or an exception
				// thrown inside the invoked method, are only logged, so callers always get a
				// string back.
				Diagnostics.e( TAG, e );
			}
			
			
		} else {
		
			// Without a context this branch also returns "".
			if ( context != null )
			{
				SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
				session = mPrefs.getString(FBSESSION, "");
			}
		}
		return session;
	}

	public void setFBSession( String value )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(FBSESSION, value);
			editor.commit();		
		}		
	}

	/**
	 * Empty when never set or when no context exists.
	 */
	public String getDUser()
	{
		String uname = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			uname = mPrefs.getString(DUSERNAME, "");
		}
		return uname;
	}

	/**
	 * Empty when never set or when no context exists.
	 */
	public String getDPassword()
	{
		String pwd = "";
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			pwd = mPrefs.getString(DPASSWORD, "");
		}
		return pwd;
	}

	
	public void setDUser( String uname )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(DUSERNAME, uname);
			editor.commit();		
		}		
	}

	public void setDPassword( String pwd )
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(DPASSWORD, pwd);
			editor.commit();		
		}		
	}
	
	

	/**
	 * Defaults to true, so images are downloaded until the user turns the option off, and also
	 * when no context exists.
	 */
	public boolean getDownloadImages()
	{
		boolean ret = true;
		Context context = Configuration.getApplicationContext();		
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);;		
			ret = mPrefs.getBoolean(THUMBNAILS, true);
		}
		return ret;
	}

	public void setDownloadImages(boolean value)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(THUMBNAILS, value);
			editor.commit();		
		}		
	}

	/**
	 * Configuration's edit_favorites_usage decides first: "always" gives true and "never" gives
	 * false. Any other value defers to the stored flag, which defaults to false.
	 */
	public boolean getIsBrowseable()
	{
		boolean ret = false;
		
		if ( Configuration.edit_favorites_usage().equals("always") ) {
			ret = true;
		}
		else if ( Configuration.edit_favorites_usage().equals("never") ) {
			ret = false;
		} else {
		
			Context context = Configuration.getApplicationContext();
			if ( context != null )
			{
				SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);				
				ret = mPrefs.getBoolean(BROWSEABLE, false);
			}
			else
			{
				// Without a context, and with no fixed usage, the answer is true, the opposite of
				// the stored default.
				ret = true;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Only matters when edit_favorites_usage is neither "always" nor "never", since
	 * getIsBrowseable ignores the flag otherwise.
	 */
	public void setIsBrowseable(boolean value)
	{
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(BROWSEABLE, value);
			editor.commit();		
		}		
	}

	/**
	 * Counts a launch and records the start time of the session in the same commit, so
	 * getSessionDuration measures from the latest launch.
	 */
	public void incrementLaunchCount()
	{
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences settings = c.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			int count = settings.getInt(APP_LAUNCH_COUNT, 0);
			count++;
			SharedPreferences.Editor editor = settings.edit();
	        editor.putInt(APP_LAUNCH_COUNT, count);   
	        editor.putLong(SESSION_START, System.currentTimeMillis());
	        editor.commit();
		}			
	}

	
	/**
	 * Milliseconds since the last incrementLaunchCount, cast to int. With no stored start time the
	 * default is now, so the result is 0, and it is also 0 without a context.
	 */
	public int getSessionDuration()
	{
		int duration = 0;
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences settings = c.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			long now = System.currentTimeMillis();
			long startTime = settings.getLong(SESSION_START, now);
			duration = (int)(now - startTime);
		}
		
		return duration;
	}
	
	

	/**
	 * Puts the counter back to 0, so showRateIt can trigger again once the launch count climbs
	 * back to the configured value.
	 */
	public void resetLaunchCount()
	{
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences settings = c.getSharedPreferences(AppSettings.PREFS_NAME, 0);		
			SharedPreferences.Editor editor = settings.edit();
	        editor.putInt(APP_LAUNCH_COUNT, 0);        
	        editor.commit();
		}	
	}
	
	
	/**
	 * True exactly once per cycle: when the launch count equals Configuration's non-zero ratings
	 * count. Example: with a count of 5, the fifth launch stores 5, this returns true and bumps
	 * the count to 6, so the next call returns false. A ratings count of 0 never triggers. Unlike
	 * the other methods, this one reads the context without checking it for null.
	 */
	public boolean showRateIt()
	{
		if ( Configuration.rateItSupported() )
		{
			Context c = Configuration.getApplicationContext();
			SharedPreferences settings = c.getSharedPreferences(AppSettings.PREFS_NAME, 0);
			int count = settings.getInt(APP_LAUNCH_COUNT, 0);
			
			int ratings_count = Configuration.getRatingsDefaultCount();
			if ( count == ratings_count && ratings_count != 0 )
			{
				count++;
				SharedPreferences.Editor editor = settings.edit();
		        editor.putInt(APP_LAUNCH_COUNT, count);        
		        editor.commit();
		        return true;
			}
		}	
		
		
		return false;
	}

	/**
	 * False when never set or when no context exists.
	 */
	public boolean getDiagnosticsEnabled()
	{
		boolean enabled = false;
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(c);
			enabled = sharedPref.getBoolean(DIAGNOSTICS_ENABLED, false);
		}
		
		return enabled;
	}
	
	/**
	 * Persists the flag that getDiagnosticsEnabled reads from the default preferences.
	 */
	public void setDiagnosticsEnabled(boolean value)
	{		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();						
			editor.putBoolean(DIAGNOSTICS_ENABLED, value);
			editor.commit();					
		}
	}

	public int getDiagnosticsLoglevel()
	{
		// The default depends only on Configuration.getDebugBuild(); a stored level replaces it
		// whenever a context exists.
		int loglevel = (Configuration.getDebugBuild()) ? 6 : 1;
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(c);
			loglevel = sharedPref.getInt(DIAGNOSTICS_LOGLEVEL, loglevel);
		}
		
		return loglevel;
	}
	
	/**
	 * Persists the int that getDiagnosticsLoglevel reads; the value is not range-checked.
	 */
	public void setDiagnosticsLoglevel(int value)
	{		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();						
			editor.putInt(DIAGNOSTICS_LOGLEVEL, value);
			editor.commit();					
		}
	}	
	

	/**
	 * Defaults to 0 when nothing is stored or no context exists.
	 */
	public int getDiagnosticsEnvironment()
	{
		int env = 0;
		Context c = Configuration.getApplicationContext();
		if ( c != null )
		{
			SharedPreferences sharedPref = android.preference.PreferenceManager.getDefaultSharedPreferences(c);
			env = sharedPref.getInt(DIAGNOSTICS_ENVIRONMENT, 0);
		}
		
		return env;
	}
	
	
	/**
	 * Persists the int that getDiagnosticsEnvironment reads; the value is not range-checked.
	 */
	public void setDiagnosticsEnvironment(int env)
	{		
		Context context = Configuration.getApplicationContext();
		if ( context != null )
		{
			SharedPreferences mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();						
			editor.putInt(DIAGNOSTICS_ENVIRONMENT, env);
			editor.commit();					
		}
	}	

	
	/**
	 * Returns the field array itself, not a copy, so a caller that changes an element also changes
	 * which names handleBehaviorAttributes looks for.
	 */
	public String[] getBehaviorsSupported()
	{
		return strBehaviors;
	}
	

	/**
	 * Reads any key from the private file with no Configuration fallback, returning "" when
	 * absent; the caller must supply a non-null context because this method does not use
	 * Configuration's.
	 */
	public String getBehavior(Context context, String behaviorName)
	{
		SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
		String value = settings.getString(behaviorName, "");
		return value;
	}
	
	
	

}
