/*
 * Keeps the app's settings in one process-wide static store. Key/value properties come from a
 * bundled XML resource, and the list of selectable editions comes from a second XML resource or is
 * built from a comma-separated regions property. A few values, such as the chosen edition, are
 * also saved in SharedPreferences. getInstance must run once with a context before most calls: it
 * stores the application context, loads properties and then editions, and lets saved edition and
 * region choices override the bundled values. Nearly every accessor goes through getProperty,
 * which returns an empty string for unknown keys, so most flags are on only when the stored text
 * is exactly "1" (or "true" for a few keys).
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Installation;
import com.calvetro.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All members are static; the instance returned by getInstance has no state of its own and only
 * records that initialization has started.
 */
public class Configuration {
	private static final String TAG = "Configuration";
	/**
	 * SharedPreferences file, opened with mode 0 (private), that keeps the chosen edition and
	 * region, the upgrade flag and last nag time, the cached user agent and the three layout
	 * overrides.
	 */
	private static final String PREFS_NAME = "app_settings";
	/**
	 * Each constant below is a key string; several, such as mpp_edition, mpp_region and the three
	 * layout keys, name both an XML property and a preference entry, so both stores rely on the
	 * same spelling.
	 */
	private static final String upgrade_flag = "upgrade_flag";
	private static final String upgrade_clear_cache = "upgrade_clear_cache";
	private static final String upgrade_reset_user = "upgrade_reset_user";
	private static final String upgrade_xml_url = "upgrade_xml_url";
	private static final String last_upgrade_nag = "last_upgrade_nag";
	private static final String edit_favorites_usage = "edit_favorites_usage";
	private static final String user_agent = "user_agent";
	private static final String navigator_layout = "navigator_layout";
	private static final String news_items_layout = "news_items_layout";
	private static final String story_detail_layout = "story_detail_layout";
	private static final String mpp_version = "mpp-version";
	private static final String sdlocation = "sdlocation";
	private static final String mpp_parent = "mpp-parent";
	private static final String mpp_cat = "mpp-cat";
	private static final String mpp_suffix = "mpp-suffix";
	private static final String mpp_region = "mpp-region";
	private static final String mpp_edition = "mpp-edition";
	private static final String regions = "regions";
	private static final String undated = "undated";
	private static final String noimage = "noimage";
	private static final String noimagelinks = "noimagelinks";
	private static final String nothumb = "nothumb";
	private static final String use_image_as_thumb = "use_image_as_thumb";
	private static final String use_thumb_as_image = "use_thumb_as_image";
	private static final String link_open_with = "link_open_with";
	private static final String help_url = "help_url";
	private static final String help_faq_url = "help_faq_url";
	private static final String refid = "refid";
	private static final String carrier = "carrier";
	private static final String carriers_supported = "carriers_supported";
	private static final String carrier_detect = "carrier_detect";
	
	private static final String dupitems_enabled = "dupitemenabled";
	
	private static final String promptToRate_brandEnabled = "prompttorate.brandenabled";
	private static final String promptToRate_distEnabled = "prompttorate.distenabled";
	private static final String promptToRate_launchCount = "prompttorate.launchcount";
	private static final String promptToRate_upgradeResetsCounter = "prompttorate.upgraderesetscounter";
	
	private static final String contentLiscense_link = "contentliscense.link";
	
	private static final String userGeneratedContent_brandEnabled = "usergeneratedcontent.brandenabled";
	private static final String userGeneratedContent_email = "usergeneratedcontent.email";
	
	private static final String termsConditions_aboutEnabled = "termsconditions.aboutenabled";
	private static final String termsConditions_launchPromptEnabled = "termsconditions.launchpromptenabled";
	private static final String termsConditions_link = "termsconditions.link";
	
	private static final String platform_version = "platform-version";
	private static final String default_ad_method = "default_ad_method";
	
	private static final String ads_itemview_provider = "ads_itemview_provider";
	private static final String ads_details_provider = "ads_details_provider";
	private static final String admarvel_siteid = "admarvel_siteid";
	private static final String rhythm_interstitial_siteid = "rhythm_interstitial_siteid";
	private static final String admarvel_partnerid = "admarvel_partnerid";
	private static final String xad_partnerid = "xad_partnerid";
	private static final String xad_baseurl = "xad_baseurl";
	private static final String admob_partnerid = "admob_partnerid";
	private static final String admob_co_filter = "admob_co_filter";
	private static final String nexage_siteid = "nexage_siteid";
	private static final String nexage_mediation_url = "nexage_mediation_url";
	private static final String yoc_siteid = "yoc_siteid";
	private static final String yoc_formatid = "yoc_formatid";
	private static final String yoc_pageid = "yoc_pageid";
	private static final String flurry_partnerid = "flurry_partnerid";
	private static final String ads_send_location = "ads_send_location";
	private static final String debug = "debug";
	private static final String distribution = "distribution";
	private static final String mpp_maxsize = "mpp-maxsize";
	private static final String short_url_host = "short_url_host";
	private static final String dataSettings_enabled = "datasettings.enabled";
	
	private static final String mpp_environment = "mpp-environment";
	
	private static final String NO_EXTERNAL_BROWSER = "no_external_browser";
	private static final String NO_SEND = "no_send";
	private static final String NO_FACEBOOK = "no_facebook";
	private static final String NO_TWITTER = "no_twitter";
	private static final String NO_DELICIOUS = "no_delicious";
	private static final String NO_MESSAGING = "no_messaging";
	private static final String NO_LINKS = "no_links";
	private static final String NO_ARTICLE_DATE_GROUPS = "no_article_date_groups";
	private static final String store_url = "store_url";
	private static final String shareAll_enabled = "shareall.enabled";
	private static final String mpp_addfeeds = "mpp-addfeeds";
	private static final String no_fullstory_branded_content = "no_fullstory_branded_content";
	private static final String no_fullstory_button = "no_fullstory_button";
	
	private static final String push_enabled = "push.enabled";
	private static final String push_promptEnabled = "push.promptenabled";
	private static final String push_multiFeed = "push.multifeed";
	private static final String push_senderid = "push.senderid";
	
	private static final String userRegistration_enabled = "userregistration.enabled";
	private static final String userRegistration_enabledInSettings = "userregistration.enabledinsettings";
	private static final String userRegistration_enableTrials = "userregistration.enabletrials";
	private static final String userRegistration_enableLostPassword = "userregistration.enablelostpassword";
	private static final String userRegistration_lostPasswordURL = "userregistration.lostpasswordurl";
	private static final String userRegistration_subscribeURL = "userregistration.subscribeurl";
	private static final String userRegistration_enableItemSubscribeControlTop = "userregistration.enableitemsubscribecontroltop";
	private static final String userRegistration_enableItemSubscribeControlBottom = "userregistration.enableitemsubscribecontrolbottom";
	
	private static final String watch_live_packagename = "watch-live-packagename";
	
	private static final String ads_interstitial_enabled = "ads_interstitial_enabled";
	private static final String ads_interstitial_session_initial = "ads_interstitial_session_initial";
	private static final String ads_interstitial_session_every = "ads_interstitial_session_every";
	private static final String ads_interstitial_session_max = "ads_interstitial_session_max";
	private static final String ads_interstitial_limit = "ads_interstitial_limit";
	private static final String ads_articles_show = "ads_articles_show";
	private static final String ads_articles_show_every = "ads_articles_show_every";
	private static final String ads_articles_show_offset = "ads_articles_show_offset";
	private static final String ads_articles_show_max = "ads_articles_show_max";
	private static final String ads_description_show = "ads_description_show";
	private static final String ads_fullstory_show = "ads_fullstory_show";
	private static final String ads_min_refresh_interval = "ads_min_refresh_interval";
	
	private static final String ads_show_top = "ads_show_top";
	private static final String ads_show_detail_top_fixed = "ads_show_detail_top_fixed";
	private static final String ads_show_detail_bottom_fixed = "ads_show_detail_bottom_fixed";
	private static final String ads_show_detail_top_inline = "ads_show_detail_top_inline";
	private static final String ads_show_detail_bottom_inline = "ads_show_detail_bottom_inline";
	private static final String ads_show_homescreen_top_fixed = "ads_show_homescreen_top_fixed";
	private static final String ads_show_homescreen_bottom_fixed = "ads_show_homescreen_bottom_fixed";
	private static final String ads_show_homescreen_top_inline = "ads_show_homescreen_top_inline";
	private static final String ads_show_homescreen_bottom_inline = "ads_show_homescreen_bottom_inline";
	private static final String ads_show_list_top_fixed = "ads_show_list_top_fixed";
	private static final String ads_show_list_bottom_fixed = "ads_show_list_bottom_fixed";
	private static final String ads_show_list_top_inline = "ads_show_list_top_inline";
	private static final String ads_show_list_bottom_inline = "ads_show_list_bottom_inline";
	
	private static final String ads_show_close_button_detail = "ads_show_close_button_detail";
	private static final String ads_show_close_button_list = "ads_show_close_button_list";
	
	private static final String ads_interstitial_type = "ads_interstitial_type";
	private static final String ads_auto_refresh_interval = "ads_auto_refresh_interval";
	private static final String ads_brand_keywords = "ads_brand_keywords";
	private static final String splash_screen_wait = "splash_screen_wait";
	private static final String thumb_image_size = "thumb_image_size";
	private static final String cache_monitor_limit = "cache_monitor_limit";
	private static final String initialcall_send_noitems = "initialcall-send-noitems";
	private static final String page_indicator_padding = "page-indicator-padding"; 
	private static final String max_items_per_folder = "max-items-per-folder";
	private static final String show_timestamp_headlines = "show_timestamp_headlines";
	
	private static final String facebook_app_id = "facebook_app_id";
	
	private static final String edition = "edition";
	private static final String property = "property"; 
	
	private static final String svn_revision = "svn-revision";
	private static final String svn_directory = "svn-directory";
	
	private static final String calnenix_enabled = "calnenix_enabled";
	
	private static final String browse_singleFeedFlag = "browse.singlefeedflag";
	
	/**
	 * Property name to value map filled by InitializeProperties and SetProperty; it is created on
	 * first write and is null until then.
	 */
	private static HashMap<String, String> config_properties = null;
	/**
	 * Editions offered to the user, in resource order; stays null until InitializeEditions runs
	 * with a non-null context, and the edition accessors dereference it without a check.
	 */
	private static ArrayList<Edition> config_editions = null;
	/**
	 * Set when editions were built from the regions property instead of the editions resource;
	 * supportsEditions then reports false whatever the count.
	 */
	private static boolean bContainsRegions = false;
	/**
	 * Values filled on first request by their getters; see each getter for whether an empty result
	 * is cached.
	 */
	private static String mDeviceId = null;
	private static String mPhoneNumber = null;
	private static String mOperatorName = null;
	/**
	 * Long-lived context used for preferences, resources and system services; many methods skip
	 * their work when it is null.
	 */
	private static Context mAppContext = null;
	/**
	 * Separate slot for an activity context, only stored and returned in this class.
	 */
	private static Context mActivityContext = null;
	public static boolean AirplaneMode = false;
	/**
	 * Non-null once getInstance has begun initialization, which also keeps setApplicationContext
	 * from calling back into getInstance.
	 */
	private static Configuration _SingleInstance = null;
	private static String mOEMInfo = null;
	
	public static Configuration getInstance(Context ctx)
	{
		// Initializes when either the instance or the stored application context is missing.
		if((_SingleInstance == null) || (mAppContext == null))
		{
			// The instance is assigned before setApplicationContext runs, so that method sees it
			// as non-null and does not re-enter getInstance.
			_SingleInstance = new Configuration();
			setApplicationContext(ctx);
			// Properties load before editions because the editions fallback reads the regions
			// property.
			InitializeProperties();
			InitializeEditions();

			// Saved choices are applied after the XML load so they override bundled mpp-edition
			// and mpp-region values; an empty saved string leaves the bundled value in place.
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			String token = settings.getString(mpp_edition, "");
			if (token.length() > 0)
				SetProperty(mpp_edition, token);
			token = settings.getString(mpp_region, "");
			if (token.length() > 0)
				SetProperty(mpp_region, token);
		}
		
		return _SingleInstance;
	}

	public static boolean isPortrait()
	{
		// Compares the current display's pixel dimensions, so the answer follows rotation; a
		// square display gives false here and in isLandscape.
		Context _MainContext = Configuration.getApplicationContext();
		
		WindowManager wMgr = (WindowManager) _MainContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wMgr.getDefaultDisplay().getMetrics(dm);
        
        return (dm.heightPixels > dm.widthPixels);
	}
	
	public static boolean isLandscape()
	{
		Context _MainContext = Configuration.getApplicationContext();
		
		WindowManager wMgr = (WindowManager) _MainContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wMgr.getDefaultDisplay().getMetrics(dm);
        
        return (dm.widthPixels > dm.heightPixels);
	}
	
	public static boolean isLargeLayout()
	{
	    Context context = Configuration.getApplicationContext();
	    android.content.res.Configuration config = context.getResources().getConfiguration();
	    
	    // Only the exact LARGE size class matches; other classes such as xlarge have a different
	    // masked value and return false.
	    return ((config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	public static boolean isXLargeLayout()
	{
		return false;
	}
	
	public static boolean isTabletLayout()
	{
		return (isLargeLayout() || isXLargeLayout());
	}
	
	public static void setApplicationContext(Context ctx)
	{
		Log.d(TAG, "Setting Application Context " + ctx);
		mAppContext = ctx;
		
		// When called before getInstance, this triggers the full one-time initialization with this
		// context; afterwards it only replaces the stored context and reloads nothing.
		if(_SingleInstance == null){
			//only perform one-time gets during initial launch
			getInstance(ctx);
		}
	}
	
	public static Context getApplicationContext()
	{
		if(mAppContext == null)
		{
			// Logs the problem but still returns null, so callers that dereference the result fail
			// when no context was set.
			Log.e(TAG, "getApplicationContext() == null");
		}
		
		return mAppContext;
	}

	
	public static void setActivityContext(Context ctx)
	{
		Log.d(TAG, "Setting Activity Context " + ctx);
		mActivityContext = ctx;
	}
	
	public static Context getActivityContext()
	{
		if(mActivityContext == null)
		{
			Log.e(TAG, "getActivityContext() == null");
		}
		
		return mActivityContext;
	}
	
	public static String sdlocation()
	{
		return getProperty(sdlocation );
	}
	
	public static String edit_favorites_usage()
	{
		return getProperty(edit_favorites_usage);
	}
	
	public static String getMppVersion()
	{
		return getProperty(mpp_version);
	}
	
	public static boolean upgrade_clear_cache()
	{
		return getProperty(upgrade_clear_cache).equals("1");
	}

	public static boolean upgrade_reset_user()
	{
		return getProperty(upgrade_reset_user).equals("1");
	}
	
	public static boolean undated()
	{
		return getProperty(undated).equals("1");
	}
	
	public static boolean noimage()
	{
		return getProperty(noimage).equals("1");
	}

	public static boolean noimagelinks()
	{
		return getProperty(noimagelinks).equals("1");
	}
	
	public static boolean nothumb()
	{
		return getProperty(nothumb).equals("1");
	}
	
	public static boolean use_thumb_as_image()
	{
		return getProperty(use_thumb_as_image).equals("1");
	}
	
	public static boolean use_image_as_thumb()
	{
		return getProperty(use_image_as_thumb).equals("1");
	}
	
	public static int link_open_with()
	{
		// Maps the text setting to a mode number: modal gives 0, browser 1, frame 2; an empty or
		// unknown value also gives 0.
		String value = getProperty(link_open_with);
		
		if(value.equals("modal")){
			return 0;
		}
		else if(value.equals("browser")){
			return 1;
		}
		else if(value.equals("frame")){
			return 2;
		}
		
		return 0;
	}
	
	public static String help_url()
	{
		// A language-specific key overrides the generic one: with device language fr the method
		// looks up help_url_fr and uses it only when it is non-empty.
		String url = getProperty(help_url);
		
		Locale locale = Locale.getDefault();
		String help_url_locale = getProperty(help_url + "_" + locale.getLanguage().toLowerCase());
		if(help_url_locale.length() > 0){
			url = help_url_locale;
		}
		
		return url;
	}
	
	public static String help_faq_url()
	{
		return getProperty(help_faq_url);
	}
	
	public static String refid()
	{
		return getProperty(refid);
	}
	
	public static String carrier()
	{
		return getProperty(carrier);
	}
	
	public static String carriers_supported()
	{
		return getProperty(carriers_supported);
	}
	
	public static boolean carrier_detect()
	{
		return getProperty(carrier_detect).equals("1");
	}

	public static void setUpgradeFlag(String flag)
	{
		// Saves the flag so it survives restarts and mirrors it in the property map, which the
		// upgrade checks read when no context is set.
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(upgrade_flag, flag);
			editor.commit();
		}
		
		SetProperty(upgrade_flag, flag);
	}
	
	public static void clear_upgrade_flag()
	{
		// Storing an empty string makes both isOptionalUpgrade and isRequiredUpgrade return false.
		setUpgradeFlag("");
	}
	
	public static boolean showUpgradeNag() {
		if(mAppContext != null) {
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			// Time of the last reminder in milliseconds; 0 means none was ever recorded.
			long ts = settings.getLong(last_upgrade_nag, 0);
			Date dt = new Date(ts);
			// A true result stores the current time, so later calls return false while
			// Utils.isToday still accepts that stored time; with no context the method returns
			// false.
			if(ts == 0 || !Utils.isToday(dt)) {
				// Mark that we have reminded the user today
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(last_upgrade_nag, new Date().getTime());
				editor.commit();
	
				return true;
			}
		}
		
		return false;
	}

	public static boolean upgrade_exists()
	{
		// Needs an empty upgrades-file URL plus an optional or required flag; the ||
		// short-circuits, so the required check is skipped when the optional check already
		// returned true, and that check may have used up the daily nag.
		return ((getUpgradesFileUrl().length() == 0) && (isOptionalUpgrade() || isRequiredUpgrade()));
	}

	public static boolean isOptionalUpgrade()
	{
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			// The OPTIONAL flag counts only when the nag is also due; because showUpgradeNag
			// stores the time, a second call on the same day returns false with the flag
			// unchanged, and when the flag is not OPTIONAL the && skips the nag and nothing is
			// stored.
			return settings.getString(upgrade_flag, "").equals("OPTIONAL") && showUpgradeNag();
		}
		
		// Without a context this reads the in-memory copy from setUpgradeFlag or the XML, with no
		// daily limit.
		return getProperty(upgrade_flag).equals("OPTIONAL");
	}

	public static boolean isRequiredUpgrade()
	{
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			// Required upgrades have no daily limit, so this stays true on every call while the
			// saved flag is REQUIRED.
			return settings.getString(upgrade_flag, "").equals("REQUIRED");
		}
		
		return getProperty(upgrade_flag).equals("REQUIRED");
	}

	public static boolean userGeneratedContentEnabled() {
		return getProperty(userGeneratedContent_brandEnabled).equals("1");
	}
	
	public static String userGeneratedContentEmail() {
		return getProperty(userGeneratedContent_email);
	}
	
	public static boolean termsConditionsLaunchEnabled() {
		return getProperty(termsConditions_launchPromptEnabled).equals("1");
	}
	
	public static boolean termsConditionsAboutEnabled() {
		return getProperty(termsConditions_aboutEnabled).equals("1");
	}
	
	public static String getTermsConditionsLink() {
		String terms_url = getProperty(termsConditions_link);
		
		Locale locale = Locale.getDefault();
		// The language override here uses a dot separator, unlike help_url: with language de the
		// key is termsconditions.link.de.
		String url_locale = getProperty(termsConditions_link + "." + locale.getLanguage().toLowerCase());
		if(url_locale.length() > 0){
			terms_url = url_locale;
		}
		
		return terms_url;
	}
	
	public static String getContentLiscenseLink() {
		return getProperty(contentLiscense_link);
	}
	
	public static String getPlatformVersion() {
		return getProperty(platform_version);
	}
	
	public static String default_ad_method()
	{
		return getProperty(default_ad_method);
	}
	
	public static String ads_itemview_provider()
	{
		return getProperty(ads_itemview_provider);
	}
	
	public static String ads_details_provider()
	{
		return getProperty(ads_details_provider);
	}
	
	public static String admarvel_siteid()
	{
		return getProperty(admarvel_siteid);
	}
	
	public static String rhythm_interstitial_siteid()
	{
		return getProperty(rhythm_interstitial_siteid);
	}
	
	public static String admarvel_partnerid()
	{
		return getProperty(admarvel_partnerid);
	}
	
	public static String xad_partnerid()
	{
		return getProperty(xad_partnerid);
	}
	
	public static String xad_baseurl()
	{
		return getProperty(xad_baseurl);
	}
	
	public static String admob_co_filter()
	{
		return getProperty(admob_co_filter);
	}
	
	public static String admob_partnerid()
	{
		return getProperty(admob_partnerid);
	}
	
	public static String nexage_siteid()
	{
		return getProperty(nexage_siteid);
	}
	
	public static String nexage_mediation_url()
	{
		return getProperty(nexage_mediation_url);
	}
	
	public static String yoc_siteid()
	{
		return getProperty(yoc_siteid);
	}

	public static String yoc_formatid()
	{
		return getProperty(yoc_formatid);
	}

	public static String yoc_pageid()
	{
		return getProperty(yoc_pageid);
	}

	public static String flurry_partnerid()
	{
		return getProperty(flurry_partnerid);
	}
	
	public static String getCalnenixState() {
		return getProperty(calnenix_enabled);
	}

	public static String getMaxSize()
	{
		return getProperty(mpp_maxsize);
	}
	
	public static int getRatingsDefaultCount()
	{
		// Converting the stored text, including the empty string returned for a missing key, is
		// left to Utils.ParseInteger, as in the other int getters.
		return Utils.ParseInteger(getProperty(promptToRate_launchCount));
	}
	
	public static boolean rateItSupported()
	{
		boolean bFoundDist = false;
		
		// Stays false unless the brand flag is exactly 1.
		if(getProperty(promptToRate_brandEnabled).equals("1")){
			String enabledDist = getProperty(promptToRate_distEnabled);
			if(enabledDist.length() > 0){
				// Entries are compared as written, without trimming: list a,b with distribution b
				// gives true, but in list a, b the entry " b" does not match b.
				String[] validDists = enabledDist.split(",");
				String curDist = getProperty(distribution);
				for(String dist : validDists){
					if(dist.equals(curDist)){
						bFoundDist = true;
					}
				}
			}
			else{
				//prompt brand enable and no distribution list found, so support by default
				bFoundDist = true;
			}
		}
	
		return bFoundDist;
	}
	
	public static boolean upgradeResetPromptToRate() {
		return getProperty(promptToRate_upgradeResetsCounter).equals("1");
	}
	
	public static boolean dupItemsEnabled() {
		return getProperty(dupitems_enabled).equals("1");
	}	

	public static String getEnvironment()
	{
		return getProperty(mpp_environment);
	}
	
	public static String getDistribution()
	{
		return getProperty(distribution);
	}
	
	public static String getParentCatalog()
	{
		// Joins prefix, current region and suffix; with an empty region only prefix and suffix
		// remain, and a saved region applies because getInstance copied it into the map.
		return getProperty(mpp_parent) + getRegion() + getProperty(mpp_suffix);
	}
	
	public static String getCatalog()
	{
		return getProperty(mpp_cat) + getRegion() + getProperty(mpp_suffix);
	}
	
	public static String getRegion()
	{
		return getProperty(mpp_region);
	}
	
	public static String getEdition()
	{
		String edition = getProperty(mpp_edition);
		
		// With no edition chosen and no edition picker, derives one from the device locale, for
		// example language en and country us give en-US, and saves it through setEdition, which
		// needs a non-null application context.
		if(edition.length() == 0 && !supportsEditions()){
			Locale locale = Locale.getDefault();
			edition = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toUpperCase();
			setEdition(edition);
		}
		
		return edition;
	}
	
	public static String getLanguage()
	{
		String language = getEdition();
		// Keeps the part before the first dash: en-US gives en, while a value without a dash, such
		// as us, is returned whole.
		int dashIndex = language.indexOf('-');
		if (dashIndex != -1) {
			language = language.substring(0, dashIndex);
		}
		return language;
	}
	
	public static void clearEdition()
	{
		Diagnostics.d(TAG, "clearEdition");
		// Writes an empty edition to both stores, so isEditionSet turns false and getEdition may
		// derive a locale edition again.
		setEdition("");
	}
	
	public static void resetUserInterface()
	{
		Diagnostics.d(TAG, "clearNavigator");
		// Copies the bundled layout values into preferences over any user choice, so the layout
		// getters, which prefer saved values, read the defaults again.
		setNavigator(getProperty(navigator_layout));
		
		Diagnostics.d(TAG, "clearStoryDetail");
		setStoryDetail(getProperty(story_detail_layout));
		
		Diagnostics.d(TAG, "clearItemViewer");
		setItemViewer(getProperty(news_items_layout));
	}
	
	public static void setEdition(String edition)
	{
		Diagnostics.d(TAG, "setEdition - " + edition);
		// Dereferences mAppContext without a check, so this must not run before a context is set;
		// the preference is written first and the map updated after.
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(mpp_edition, edition);
		editor.commit();

		SetProperty(mpp_edition, edition);
	}
	
	public static void setNavigator(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// Only the preference changes; the property map keeps the bundled value, which
			// navigator_layout uses as its fallback.
			editor.putString(navigator_layout, value);
			editor.commit();
		}
	}

	public static void setStoryDetail(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(story_detail_layout, value);
			editor.commit();
		}
	}

	public static void setItemViewer(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context	.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(news_items_layout, value);
			editor.commit();
		}
	}
	
	public static boolean isEditionSet()
	{
		String edition = getProperty(mpp_edition);
		return (edition.length() != 0);
	}
	
	public static boolean supportsEditions(){
		// True only for editions from the resource and only with more than one choice; a single
		// edition or region-based entries mean there is no picker.
		return (!bContainsRegions && config_editions.size() > 1);
	}
	
	public static int getEditionSelectionCount()
	{
		return config_editions.size();
	}
	
	public static Edition getEditionSelection(int position)
	{
		// Position indexes the list in resource order; an out-of-range position makes ArrayList
		// throw.
		return config_editions.get(position);
	}

	public static Edition getCurrentEdition()
	{
		// Looks for an entry whose locale equals getEdition exactly, case included, so en-US does
		// not match en-us, and returns null when none matches; calling getEdition here may itself
		// save a derived edition.
		String locale = getEdition();
		int count = config_editions.size();
		
		Edition e;
		for(int i=0; i < count; i++)
		{
			e = config_editions.get(i);
			if(e.locale.equals(locale)){
				return e;
			}
		}

		return null;
	}
	
	public static String getShortUrlHost() {
		return getProperty(short_url_host);
	}
	
	public static boolean categoryImagesEnabled() {
		// This key and a few others below are compared with true rather than 1.
		return getProperty("mpp-categoryimages").equals("true");
	}
	
	public static boolean supportInlineImages() {
		return getProperty("mpp-img-inline").equals("true");
	}
	
	public static boolean supportWebView() {
		return getProperty("mpp-support-webview").equals("true");
	}
	
	public static boolean getBrowseSingleFeedFlag() {
		return getProperty(browse_singleFeedFlag).equals("1");
	}
	
	public static boolean accountRecreate() {
		return getProperty("mpp-accountrecreate").equals("true");
	}
	
	public static boolean ads_interstitial_enabled() {
		return getProperty(ads_interstitial_enabled).equals("1");
	}
	
	public static int ads_interstitial_session_initial() {
		return Utils.ParseInteger(getProperty(ads_interstitial_session_initial));
	}
	
	public static int ads_interstitial_session_every() {
		return Utils.ParseInteger(getProperty(ads_interstitial_session_every));
	}
	
	public static int ads_interstitial_session_max() {
		return Utils.ParseInteger(getProperty(ads_interstitial_session_max));
	}
	
	public static int ads_interstitial_limit() {
		return Utils.ParseInteger(getProperty(ads_interstitial_limit));
	}
	
	public static String ads_interstitial_type(){
		return getProperty(ads_interstitial_type);
	}

	public static boolean ads_articles_show() {
		return getProperty(ads_articles_show).equals("1");
	}
	
	public static boolean ads_show_list_top_inline() {
		return getProperty(ads_show_list_top_inline).equals("1");
	}

	public static boolean ads_show_list_bottom_inline() {
		return getProperty(ads_show_list_bottom_inline).equals("1");
	}
	
	public static boolean ads_show_list_top_fixed() {
		return getProperty(ads_show_list_top_fixed).equals("1");
	}

	public static boolean ads_show_list_bottom_fixed() {
		return getProperty(ads_show_list_bottom_fixed).equals("1");
	}

	public static boolean ads_description_show() {
		return getProperty(ads_description_show).equals("1");
	}

	public static boolean ads_fullstory_show() {
		return getProperty(ads_fullstory_show).equals("1");
	}

	public static boolean ads_show_top() {
		return getProperty(ads_show_top).equals("1");
	}
	
	public static boolean ads_show_detail_top_fixed() {
		return getProperty(ads_show_detail_top_fixed).equals("1");
	}

	public static boolean ads_show_detail_bottom_fixed() {
		return getProperty(ads_show_detail_bottom_fixed).equals("1");
	}
	
	public static boolean ads_show_detail_top_inline() {
		return getProperty(ads_show_detail_top_inline).equals("1");
	}
	
	public static boolean ads_show_detail_bottom_inline() {
		return getProperty(ads_show_detail_bottom_inline).equals("1");
	}

	public static boolean ads_show_homescreen_top_fixed() {
		return getProperty(ads_show_homescreen_top_fixed).equals("1");
	}

	public static boolean ads_show_homescreen_bottom_fixed() {
		return getProperty(ads_show_homescreen_bottom_fixed).equals("1");
	}
	
	public static boolean ads_show_homescreen_top_inline() {
		return getProperty(ads_show_homescreen_top_inline).equals("1");
	}
	
	public static boolean ads_show_homescreen_bottom_inline() {
		return getProperty(ads_show_homescreen_bottom_inline).equals("1");
	}
	
	public static boolean ads_show_close_button_detail() {
		return getProperty(ads_show_close_button_detail).equals("1");
	}
	
	public static boolean ads_show_close_button_list() {
		return getProperty(ads_show_close_button_list).equals("1");
	}
	
	public static int ads_articles_show_every() {
		return Utils.ParseInteger(getProperty(ads_articles_show_every));
	}
	
	public static int ads_articles_show_offset() {
		return Utils.ParseInteger(getProperty(ads_articles_show_offset));
	}
	
	public static int ads_articles_show_max() {
		return Utils.ParseInteger(getProperty(ads_articles_show_max));
	}
	
	public static int ads_min_refresh_interval() {
		return Utils.ParseInteger(getProperty(ads_min_refresh_interval));
	}
	
	public static boolean ads_send_location() {
		return getProperty(ads_send_location).equals("1");
	}
	
	public static String ads_brand_keywords() {
		return getProperty(ads_brand_keywords);

	}
	
	public static String storeUrl() {
		return getProperty(store_url);
	}
	
	public static int splash_screen_wait() {
		return Utils.ParseInteger(getProperty(splash_screen_wait));
	}
	
	public static int thumb_image_size() {
		return Utils.ParseInteger(getProperty(thumb_image_size));
	}
	
	public static int cache_monitor_limit() {
		return Utils.ParseInteger(getProperty(cache_monitor_limit));
	}
	
	public static boolean initialcall_send_noitems() {
		return getProperty(initialcall_send_noitems).equals("1");
	}
	
	public static String watch_live_packagename() {
		return getProperty(watch_live_packagename);
	}
	
	public static int page_indicator_padding() {
		return Utils.ParseInteger(getProperty(page_indicator_padding));
	}
	
	public static int navigator_layout() {
		// A saved preference overrides the bundled property; if both are empty, layout 4 is used.
		String value = getProperty(navigator_layout);
		
		if (mAppContext != null) {
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(navigator_layout, value);
		}
		
		if(value.equals("")){
			value = "4";
		}
		
		return Utils.ParseInteger(value);
	}
	
	public static int itemsviewer_layout() {
		// Same override order as navigator_layout but with no default, so an empty value goes to
		// Utils.ParseInteger as it is.
		String value = getProperty(news_items_layout);

		if (mAppContext != null) {
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(news_items_layout, value);
		}
		
		return Utils.ParseInteger(value);
	}

	public static int detailviewer_layout() {
		String value = getProperty(story_detail_layout);
		
		if (mAppContext != null) {
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(story_detail_layout, value);
		}
		
		return Utils.ParseInteger(value);
	}

	public static boolean isWapStoreEnabled() {
		return getProperty("wapStoreMenuLink.enabled").equals("1");
	}

	public static boolean isWapStoreSendPhone() {
		return getProperty("wapStoreMenuLink.passPhone").equals("1");
	}
	
	public static String getWapStoreUrl() {
		return getProperty("wapStoreMenuLink.url");
	}

	public static String getWapStoreRFId() {
		return getProperty("wapStoreMenuLink.param-r_id");
	}
	
	public static int max_items_per_folder() {
		return Utils.ParseInteger(getProperty(max_items_per_folder));
	}
	
	public static boolean show_timestamp_headlines() {
		return getProperty(show_timestamp_headlines).equals("1");
	}
	
	public static boolean show_timestamp_headlines(String bookmarkId){
		// Per-bookmark variant: the bookmark's own value wins when it has a detail template, as
		// described at getProperty(String, String).
		return getProperty(show_timestamp_headlines, bookmarkId).equals("1");
	}
	
	public static boolean articleLinksEnabled(){
		// The NO_ keys are opt-outs: the feature stays on unless the property is exactly 1, so a
		// missing key leaves it enabled.
		return !getProperty(NO_LINKS).equals("1");
	}

	public static boolean articleDateGroupsEnabled(){
		return !getProperty(NO_ARTICLE_DATE_GROUPS).equals("1");
	}
	
	public static boolean articleDateGroupsEnabled(String bookmarkId){
		return !getProperty(NO_ARTICLE_DATE_GROUPS, bookmarkId).equals("1");
	}

	public static boolean shareEnabled()
	{
		// True if any of the four channels is not disabled; messaging does not take part in this
		// check.
		return (emailEnabled() || faceBookEnabled() || twitterEnabled() || deliciousEnabled());
	}
	
	public static boolean emailEnabled()
	{
		return !getProperty(NO_SEND).equals("1");
	}
	
	public static boolean faceBookEnabled()
	{
		return !getProperty(NO_FACEBOOK).equals("1");
	}
	
	public static String facebookAppId()
	{
		// Trimmed, so a value made only of whitespace counts as no ID in facebookSDKEnabled.
		return getProperty(facebook_app_id).trim();
	}
	
	public static boolean facebookSDKEnabled()
	{
		return (facebookAppId().length() > 0);
	}
	
	public static boolean externalBrowserEnabled()
	{
		return !getProperty(NO_EXTERNAL_BROWSER).equals("1");
	}
	
	public static boolean isFullStorySupported() {
		return !getProperty(no_fullstory_branded_content).equals("1");
	}
	
	public static boolean isFullStoryButtonSupported() {
		return !getProperty(no_fullstory_button).equals("1");
	}

	public static boolean twitterEnabled()
	{
		return !getProperty(NO_TWITTER).equals("1");
	}

	public static boolean deliciousEnabled()
	{
		return !getProperty(NO_DELICIOUS).equals("1");
	}

	public static boolean messagingEnabled()
	{
		return !getProperty(NO_MESSAGING).equals("1");
	}
	
	public static boolean shareAllEnabled(){
		return getProperty(shareAll_enabled).equals("1");
	}
	
	public static boolean dataSettingsEnabled() {
		return getProperty(dataSettings_enabled).equals("1");
	}
	
	public static boolean pushEnabled(){
		// Also requires API level 8 or higher, parsed from the string SDK field.
		return (getProperty(push_enabled).equals("1")&&(Integer.parseInt(android.os.Build.VERSION.SDK) >= 8));
	}
	
	public static boolean pushPromptEnabled(){
		return getProperty(push_promptEnabled).equals("1");
	}
	
	public static boolean pushMultiFeed(){
		return getProperty(push_multiFeed).equals("1");
	}
	
	public static String pushSenderId(){
		return getProperty(push_senderid);
	}
	
	public static boolean userRegistrationEnabled() {
		return getProperty(userRegistration_enabled).equals("1");
	}
	
	public static boolean userRegistrationEnabledInSettings() {
		return getProperty(userRegistration_enabledInSettings).equals("1");
	}
	
	public static boolean userRegistrationEnableTrials() {
		return getProperty(userRegistration_enableTrials).equals("1");
	}
	
	public static boolean userRegistrationEnableLostPassword() {
		return getProperty(userRegistration_enableLostPassword).equals("1");
	}
	
	public static String userRegistrationLostPasswordURL() {
		return getProperty(userRegistration_lostPasswordURL);
	}
	
	public static String userRegistrationSubscribeURL() {
		return getProperty(userRegistration_subscribeURL);
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlTop() {
		return getProperty(userRegistration_enableItemSubscribeControlTop).equals("1");
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlBottom() {
		return getProperty(userRegistration_enableItemSubscribeControlBottom).equals("1");
	}
		
	public static String getOperatorName(){
		if(mOperatorName == null){
			if(mAppContext != null){
				TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(tMgr != null){
					// Tries the network operator name, then the SIM operator name, then the
					// numeric network operator code, and keeps the first non-empty result.
					mOperatorName = tMgr.getNetworkOperatorName();
					if(mOperatorName == null || mOperatorName.length() == 0){
						mOperatorName = tMgr.getSimOperatorName();
					}
					if(mOperatorName == null || mOperatorName.length() == 0){
						mOperatorName = tMgr.getNetworkOperator();
					}
				}
			}
	
			// A null result is stored as empty, and since the cache is then non-null, later calls
			// return it without asking again, even if a context is set afterwards.
			if(mOperatorName == null){
				mOperatorName = "";
			}
		}
		
		return mOperatorName;
	}
	
	public static String getDeviceID()
	{
		// Unlike the operator name, nothing is cached while the context is null, so the lookup is
		// tried again on the next call.
		if(mDeviceId == null){
			if(mAppContext != null){
				TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(tMgr != null){
					mDeviceId  = tMgr.getDeviceId();
				}
				
				// The pattern matches when at least one character is not 0, so an all-zero or
				// empty ID is replaced by the value from Installation.id.
				if(mDeviceId == null || (mDeviceId != null && !mDeviceId.matches(".*[^0].*"))){ //not all 0s
					mDeviceId = Installation.id(mAppContext); //unique installation id
				}
			}
	
		}

		return mDeviceId;
	}
	
	public static String getOEMInfo()
	{
		if(mOEMInfo == null){
			// Spaces in the model become plus signs, so a model named Nexus One yields the fixed
			// prefix followed by Nexus+One; the result is cached.
			mOEMInfo = "palmos-" + android.os.Build.MODEL.replace(' ', '+');
		}
		
		return mOEMInfo;
	}
	
	public static String getPhoneNumber(){
		if(mPhoneNumber == null){
			if(mAppContext != null){
				TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(tMgr != null){
					mPhoneNumber = tMgr.getLine1Number();
				}
			}
		}
		
		// A missing number is cached as empty and logged once; the warning does not repeat because
		// the cache is then non-null.
		if(mPhoneNumber == null){
			Diagnostics.w(TAG, "No phone number available.");
			mPhoneNumber = ""; //not available
		}
		
		return mPhoneNumber;
	}
	
	public static String getCountry()
	{
		// Takes the text after the first dash of the edition, so en-US gives US; with no dash or a
		// trailing dash it looks up a property named by the edition string and then the network
		// country ISO code, or returns the edition unchanged when there is no context.
		String country = getEdition();
		
		int dashIndex = country.indexOf('-');
		if (dashIndex != -1 && dashIndex != country.length() - 1) {
			country = country.substring(dashIndex + 1);
		}
		else if(mAppContext != null){
			country = getProperty(country);
			
			TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tMgr != null && country.equals("")){
				country = tMgr.getNetworkCountryIso();
			}
		}
		return country;
	}
	
	public static int getVersionCode()
	{
		// Stays 0 if the package lookup fails.
		int version = 0;
		try
		{
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx
					.getPackageName(), 0);
			version = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return version;
	}

	public static String getBuildLocation() {
		StringBuilder version = new StringBuilder();

		try {
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

			// The result is versionName, a dot, then the svn-directory property; if that property
			// is missing, the text ends in the dot.
			version.append(pi.versionName).append(".");

			String svn_dir = getProperty(svn_directory);
			if (svn_dir != null) {
				version.append(getProperty(svn_directory));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version.toString();
	}

	public static String getShortBuildLocation() {
		String buildLocation = getBuildLocation();
		// Keeps the text after the last slash when that slash is past the first character:
		// 2.1.branches/rel gives rel, and with no slash the whole string is returned.
		return buildLocation.lastIndexOf('/') > 0 ? buildLocation.substring(buildLocation.lastIndexOf('/') + 1, buildLocation.length()) : buildLocation;
	}

	public static String getVersionName() {
		StringBuilder version = new StringBuilder();

		try {
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

			// Builds versionName, a dot, then the revision property, for example 2.1 and 1234 give
			// 2.1.1234.
			version.append(pi.versionName).append(".");

			String svn_rev = getProperty(svn_revision);
			if (svn_rev != null) {
				version.append(getProperty(svn_revision));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version.toString();
	}

	private static void InitializeEditions()
	{
		Context context = Configuration.getApplicationContext();
		if(context != null){
			try
			{
				// A new list on each run, so initializing again does not duplicate entries.
				config_editions = new ArrayList<Edition>();
				
				XmlPullParser xpp = context.getResources().getXml(R.xml.editions);
				if(xpp != null)
				{
					// Event loop over the compiled XML: each start tag is checked, and next()
					// advances until END_DOCUMENT.
					while(xpp.getEventType() != XmlPullParser.END_DOCUMENT) 
					{
						if(xpp.getEventType()==XmlPullParser.START_TAG) 
						{
							// Here edition is the static field holding the tag name; the local
							// Edition variable declared just below shadows it only from its
							// declaration on.
							if(xpp.getName().equals(edition))
							{
								Edition edition = new Edition();
								// Attributes are read by position, the first as locale and the
								// second as label, so their order in the resource matters; entries
								// with either one empty are skipped.
								edition.locale = xpp.getAttributeValue(0);
								edition.Label = xpp.getAttributeValue(1);

								if(edition.locale.length() != 0 && edition.Label.length() != 0){
									config_editions.add(edition);
									Diagnostics.d(TAG, edition.toString());
								}
							}
						}
						xpp.next();
					}
				}
				
				// Fallback when the resource gives no editions: splits the regions property on
				// commas, keeps only us, uk and india with fixed labels, ignores other tokens, and
				// sets bContainsRegions.
				if(config_editions.size() == 0){
					//support backwards compatible method
					String regions = Configuration.getProperty(Configuration.regions);
					String[] aregions = regions.split(",");
					
					if(aregions != null && aregions.length > 0){
						bContainsRegions = true;
						for (String str : aregions) {
							if(str.equals("us")){
								Edition edition = new Edition();
								edition.locale = str;
								edition.Label = "United States";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if(str.equals("uk")){
								Edition edition = new Edition();
								edition.locale = str;
								edition.Label = "United Kingdom";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if(str.equals("india")){
								Edition edition = new Edition();
								edition.locale = str;
								edition.Label = "India";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
						}
					}
				}
			}
			catch (XmlPullParserException e) 
			{
				// Parse errors are only printed; editions read before the error stay in the list,
				// and the regions fallback is skipped.
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public, so the bundled properties can be reloaded; a reload overwrites the value of every
	 * key present in the XML, including edition and region, and leaves other keys as they are.
	 */
	public static void InitializeProperties()
	{
		Context context = Configuration.getApplicationContext();
		if(context != null){
			try
			{
				XmlPullParser xpp = context.getResources().getXml(R.xml.properties);
				if(xpp != null)
				{
					while(xpp.getEventType() != XmlPullParser.END_DOCUMENT) 
					{
						if(xpp.getEventType()==XmlPullParser.START_TAG) 
						{
							if(xpp.getName().equals(property))
							{
								// The first attribute is the name and the second the value; a
								// later tag with the same name overwrites an earlier one.
								String name = xpp.getAttributeValue(0);
								String value = xpp.getAttributeValue(1);
								SetProperty(name, value);
							}
						}
						xpp.next();
					}
				}
			}
			catch (XmlPullParserException e) 
			{
				// On a parse error the properties read so far remain in the map.
				Diagnostics.e(TAG, e);
			} 
			catch (IOException e) 
			{
				Diagnostics.e(TAG, e);
			}
		}
	}
	
	/**
	 * Get all properties in a single string.
	 */
	public static String getPropertyList()
	{
		// Each entry is written as the key, a newline, an equals sign and the value, then a blank
		// line; order follows HashMap iteration and is not fixed, and null values are left out.
		StringBuilder str = new StringBuilder("");
		if (config_properties!=null)
		{
			Set<String> set = config_properties.keySet();
			Iterator<String> itr = set.iterator();
			while (itr.hasNext()) 
			{
				String key = itr.next();
				String item = config_properties.get(key);
				
				if (item!=null)
				{
					str.append(key);
					str.append("\n");
					str.append("=");
					str.append(item);
					str.append("\n");
					str.append("\n");
				}
			}
		}
		return str.toString();
	}
	
	public static Set<String> getPropertySet()
	{
		// Returns the map's live key view rather than a copy, or null before any property exists.
		return (config_properties!= null? config_properties.keySet() : null);
	}
	
	public static int getPropertyInt(String key)
	{
		return Utils.ParseInteger(getProperty(key));
	}
	
	public static String getProperty(String key)
	{
		if(config_properties == null)
		{
			// Loads the XML on first use; with no context and nothing set through SetProperty the
			// map stays null, and every lookup returns an empty string.
			InitializeProperties();
		}

		if(config_properties != null && config_properties.containsKey(key))
		{
			return config_properties.get(key);
		}
	
		// Missing keys give an empty string rather than null, which lets callers call equals and
		// length on the result directly.
		return "";		
	}
	
	public static String getProperty(String key, String bookmarkId) {
		// Bookmark settings replace the global value only for bookmarks with a non-empty
		// detail_template; otherwise the global property is returned.
		Bookmark book = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		String value;

		if (book != null && book.getProperty("detail_template").length() > 0) {
			value = book.getProperty(key);

			// If property was not in book, but the key is contained in the book
			if (value.length() == 0 && book.containsAttribute(key)) {
				// A bare attribute with no value therefore reads as enabled for the flags that
				// compare with 1.
				value = "1";
			}
		} else {
			value = getProperty(key);
		}

		return value;
	}

	/**
	 * Changes only the in-memory map; unlike setEdition and setUpgradeFlag nothing is saved, so
	 * the value is gone after a process restart.
	 */
	public static void SetProperty(String key, String value)
	{
		if(config_properties == null){
			config_properties = new HashMap<String, String>();
		}
		
		config_properties.put(key, value);
	}
	
	public static boolean getSDCardStatus()
	{
		// True only for the fully mounted state; states such as a read-only mount give false.
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	public static String getSDCardRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static boolean isMyFeedsEnabled() {
		return getProperty(mpp_addfeeds).equals("true");
	}
	
	public static String getUserAgent() {
		String value = "";
		// The agent string is read once from a throwaway WebView and cached in preferences, and
		// later calls read the cached copy; with no context, or if creating the WebView throws,
		// the result is empty and nothing is stored.
		if (mAppContext != null) {
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(user_agent, value);
			if (value.length() == 0) {
				try{
					WebView wv = new WebView(Configuration.getApplicationContext());
					value = wv.getSettings().getUserAgentString();
					
					// Store user agent
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(user_agent, value);
					editor.commit();
				}
				catch(Exception e){
					Diagnostics.e(TAG, e);
				}
			}
		}

		return value;
	}
	
	public static String getUpgradesFileUrl() {
		return getProperty(upgrade_xml_url);
	}
	
	public static boolean getDebugBuild() {
		return getProperty(debug).equals("1");
	}

	/**
	 * Parses a string representation of a measurement into pixels.
	 * Appending a '%' after the number will specify that this is a percent of the screen width.
	 * Appending 'px' after the number will specify that this is number of raw pixels.
	 * Appending 'cm' after the number will specify a physical cm measurement.
	 * If there are no letters after the number, assume this is for pixels.
	 * 
	 * @param value the string measurement
	 * @return the number of pixels
	 */
	public static int parseThemeMeasurementValue(String value) 
	{
		// Splits before each unit marker using a lookahead, so the unit stays in the second part:
		// 12px gives 12 and px, 50% gives 50 and %, and plain 10 gives one part.
		final String[] sizeParts = value.split("(?=px|%|cm)");
		
		if(sizeParts.length > 1)
		{
			// Display metrics are needed only for cm and %, but are read for any input that has a
			// unit marker.
			WindowManager wMgr = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics dm = new DisplayMetrics();
	        wMgr.getDefaultDisplay().getMetrics(dm);
	        
			if(sizeParts[1].compareTo("px") == 0)
			{
				// Pixel values must be integers; a decimal such as 1.5px throws
				// NumberFormatException.
				return Integer.parseInt(sizeParts[0]);
			}
			else if(sizeParts[1].compareTo("cm") == 0)
			{
				float number = Float.parseFloat(sizeParts[0]);
				float density = dm.densityDpi;
				
				// Converts centimetres to inches at 25.4 mm per inch: 2cm at 160 dpi is
				// 2*10*160/25.4, about 125.98, truncated to 125.
				return (int)((number * 10.0 * density) / 25.4);
			}
			else if(sizeParts[1].compareTo("%") == 0)
			{
				int number = Integer.parseInt(sizeParts[0]);
				// Percent of the current display width with integer division: 50% of 480 pixels
				// gives 240, and 33% of 100 gives 33.
				return ((dm.widthPixels * number) / 100);
			}
		}
		else
		{
			// With no unit marker the whole string is parsed as a pixel count, so blank or
			// non-numeric input throws NumberFormatException.
			return Integer.parseInt(sizeParts[0]);
		}
		
		// Reached when the text after the number starts with a unit marker but is not exactly px,
		// cm or %, such as 5pxx.
		return 0;
	}
}
