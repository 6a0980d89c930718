/*
 * Collects analytics through static state that startSession sets once: the partner id and the
 * collector, which every tracking call then checks to choose a backend. Each trackEvent overload
 * may write a diagnostic line and bumps the page-view counter when the event name was registered
 * through addPageViewEvent. It then builds a fresh map of common user and device attributes and
 * adds keys for that event. Most Calnenix calls also take a screen path worked out from the cached
 * report string or the top tab. Library parameter exceptions are caught and written to diagnostics
 * instead of reaching callers.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.CalnenixDataCollector;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Static event logger that reports each event to Flurry when a Flurry partner id is set, otherwise
 * to Calnenix when enabled, never both.
 */
public class EventLog {
	
	private static final String TAG = "EventLog";

	// Event attributes and parameters
	private static final String author = "author";
	private static final String url = "url";
	private static final String bookmarkid = "channelid";
	private static final String channelid = "channelid";
	private static final String data = "data";
	private static final String title = "title";
	private static final String user = "username";
	private static final String phn = "phn";
	private static final String contentType = "content-type";
	private static final String shareService = "share-service";
	private static final String behavior = "screen-behavior";
	private static final String contentSubscription = "content-subscription";
	/**
	 * Used as the property name looked up in Configuration, not as a map key; the value is
	 * reported under the brand key.
	 */
	private static final String BRAND = "mpp-branding";
	private static final String feedTitle = "feed-title";
	private static final String placement = "placement";
	private static final String dist = "distribution";
	
	// Standard event types
	private static final String eventCreated = "created";
	private static final String eventDuplicate = "duplicate";
	private static final String eventSave = "save";
	private static final String eventShare = "share";
	private static final String eventView = "view";
	
	// android paid account stuff
	private static final String premium = "premium";
	private static final String standard = "standard";
	private static final String authenticated = "authenticated";
	private static final String subscription = "subscription";
	private static final String userCreate = "user-create";
	private static final String userCreateResult = "user-create-result";
	
	// device types
	private static final String tablet = "tablet";
	
	// Media states
	private static final String mediaEventTypeStarted = "p";
	/**
	 * Passed as the last argument of onMediaEvent: "p" marks a started video and "f" a finished
	 * view.
	 */
	private static final String mediaEventTypeFinished = "f";
	
	// platform types
	private static final String platform = "platform";
	private static final String android = "android";
	private static final String device = "device";
	private static final String edition = "edition";

	
	// Event Descriptions
	private static final String eventDescriptionImage = "image viewer";
	private static final String eventDescriptionVideo = "video viewer";
	private static final String app = "app";
	
	private static final String catalogConfig = "catalog-config";
	private static final String catalogAction = "catalog-action";
	private static final String catalogRemoved = "removed";
	private static final String catalogAdded = "added";
	private static final String catalogType = "catalog-type";
	private static final String catalogTitle = "catalog-title";
	
	private static final String brand = "brand";
	
	// Types
	private static final String typeArticles = "articles";
	private static final String typeArticle = "article";
	private static final String typePhoto = "photo gallery";
	private static final String typeVideo = "video";
	private static final String typeFullStory = "fullstory";
	private static final String typeAbstract = "description";

	/**
	 * An empty id means Flurry is off. Until startSession runs, this is empty and wtEvent is null,
	 * so tracking calls send nothing, though they still count page views.
	 */
	private static String flurryId = "";
	/**
	 * Only the keys matter, since every value stored is 1. The map stays null until the first
	 * addPageViewEvent call, and until then no event is counted.
	 */
	private static HashMap<String, Integer> pageviewEvents = null;
	/**
	 * Incremented by the trackEvent overloads but not by trackAdEvent, and cleared only by
	 * resetPageViewCount.
	 */
	private static int mPageViews = 0;
	
	/**
	 * Null means Calnenix reporting is off; calnenixEnabled tests exactly this.
	 */
	protected static CalnenixDataCollector wtEvent = null;
	
	/**
	 * Must run before any trackEvent call, since both the Flurry id and the Calnenix collector
	 * are set here.
	 */
	public static void startSession(Context context) {
		// Start flurry before we can log the events
		flurryId = AppSettings.getInstance().flurry_partnerid();
		// With an empty partner id no Flurry session is started, and every later call skips the
		// Flurry branch.
		if (flurryId.length() > 0) {
			FlurryAgent.onStartSession(context, flurryId);
			FlurryAgent.setUserId(AppSettings.getInstance().getUser());
		}
		// Calnenix is only wired up when its configured state is non-empty; otherwise wtEvent
		// stays null and calnenixEnabled() is false.
		if (Configuration.getCalnenixState().length() > 0) {
			wtEvent = CalnenixDataCollector.getInstance();
		}
	}
	
	/**
	 * Only a Flurry session is ended here; the Calnenix collector is left set.
	 */
	public static void endSession(Context context) {
		if (flurryId.length() > 0) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	public static boolean calnenixEnabled() {
		return (wtEvent != null);
	}
	
	/**
	 * Takes the text after the last '=' of the cached report string, URL-decodes it, then keeps
	 * the part after the last comma. For example "s=%2Fmain%2C%2Fsports" gives
	 * "%2Fmain%2C%2Fsports", which decodes to "/main,/sports" and yields "/sports". An empty
	 * report string falls back to the top tab, and a null one or an empty result falls back to
	 * "/home". The result is never null or empty.
	 */
	public static String getScreenPath() {
		String screenPath = ItemsDataCache.getInstance().getReports();
		if (screenPath != null) {
			if (screenPath.length() > 0) {
				screenPath = URLDecoder.decode(screenPath.substring(screenPath.lastIndexOf('=') + 1, screenPath.length()));
				screenPath = screenPath.substring(screenPath.lastIndexOf(',') + 1, screenPath.length());
			} else {
				screenPath = AppSettings.getInstance().getTopTab();
			}
		}
		if (screenPath == null || screenPath.length() == 0) {
			screenPath = "/home";
		}
		
		return screenPath;
	}
	
	/**
	 * Registering the same name twice just overwrites its entry.
	 */
	public static void addPageViewEvent(String event_name) {
		if (pageviewEvents == null) {
			pageviewEvents = new HashMap<String,Integer>();
		}
		
		pageviewEvents.put(event_name, 1);
	}
	
	public static int getPageViewCount() {
		return mPageViews;
	}
	
	public static void resetPageViewCount() {
		mPageViews = 0;
	}
	
	/**
	 * A new map is built on each call, so keys added for one event never carry into the next. The
	 * tablet key is present only on tablet layouts.
	 */
	private static HashMap<String, String> buildParameters() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(user, AppSettings.getInstance().getUser());
		params.put(dist, AppSettings.getInstance().getDistribution());
		params.put(brand, Configuration.getProperty(BRAND));
		params.put(platform, android);
		params.put(device, Build.MODEL);
		params.put(phn, Configuration.getPhoneNumber());
		params.put(edition, Configuration.getEdition());
		if (Configuration.isTabletLayout()) {
			params.put(tablet, "true");
		}
		
		return params;
	}
	
	/**
	 * Does nothing if either argument is null, and overwrites any earlier url, title or author
	 * entries.
	 */
	private static void addStoryDetail(HashMap<String, String> params, BaseItem item) {
		if (params != null && item != null ) {
			params.put(url, item.getItemLink());
			params.put(title, item.getTitle());
			params.put(author, item.getAuthor());
		}
	}
	
	// Just the event is provided (e.g. app is launched)
	public static void trackEvent(String event) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, event);
		}
		
		// Counting happens before a backend is chosen, so registered events are counted even when
		// neither backend is configured.
		if (pageviewEvents != null) {
			if (pageviewEvents.containsKey(event)) {
				mPageViews++;
			}
		}
		
		if (flurryId.length() > 0) {
			HashMap<String, String> flurry = buildParameters();
			 // log event to Flurry
			FlurryAgent.onEvent(event, flurry);
			// Each Flurry event from this overload also counts as a Flurry page view.
			FlurryAgent.onPageView();
		} else if (calnenixEnabled()) {
			HashMap<String, String> flurry = buildParameters();
			// "launchapp" is never sent to Calnenix by this overload.
			if (!event.equals("launchapp")) {
				try {
					// "newuser" becomes a user-create custom event whose result is "duplicate"
					// when the account already exists and "created" otherwise.
					if (event.compareTo("newuser") == 0) {
						if (AppSettings.getInstance().getAccountExists()) {
							flurry.put(userCreateResult, eventDuplicate);
						} else {
							flurry.put(userCreateResult, eventCreated);
						}
						wtEvent.onCustomEvent("/" + userCreate, userCreate, flurry);
					
					} else if (event.compareTo("authenticated") == 0) {
						String auth_user = AppSettings.getInstance().getUser();
						// Reported as a subscription conversion tagged with the current user name.
						wtEvent.onConversionEvent("/" + subscription,subscription,authenticated,flurry,app,auth_user);
					} else {
						// Any other event name is reported to Calnenix as an application start.
						wtEvent.onApplicationStart(event, flurry);
					}
					
				} catch (IllegalCalnenixParameterValueException e) {
					Diagnostics.e("Metric Reporting", "onScreenView failed");
				}
			}
		}
	}
	
	// event + 1 more parameter (feed or story)
	public static void trackEvent(String event, String param1) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, event + " " + param1);
		}
		
		if (pageviewEvents != null) {
			if (pageviewEvents.containsKey(event)) {
				mPageViews++;
			}
		}
		
		if (flurryId.length() > 0) {
			HashMap<String, String> flurry = buildParameters();
			// On this path param1 is recorded under the channelid key.
			flurry.put(channelid, param1);
			// log event to Flurry
			FlurryAgent.onEvent(event, flurry);
			FlurryAgent.onPageView();
			
		} else if (calnenixEnabled()) {
			HashMap<String, String> wt_params = buildParameters();
			String wt_screenpath = getScreenPath();
			
			// For the Calnenix path, param1 is treated as a bookmark id.
			BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(param1);
			
			String wt_title = "";
			String wt_behavior;
			
			// Without a screen path nothing is sent to Calnenix.
			if (wt_screenpath.length() < 1) {
				// something is wrong, just return.
				return;
			}
			
			try {
				// Keeps the last path segment, so "/sports" becomes "sports". A path with no slash
				// is kept whole, because lastIndexOf returns -1.
				String wt_path = wt_screenpath.substring(wt_screenpath.lastIndexOf('/') + 1);
				// With no matching bookmark the screen view is still sent, with an empty title and
				// no behavior or subscription keys.
				if (bookmark != null) {
					wt_behavior = bookmark.attrs;
					wt_title = bookmark.Label;
					if (wt_behavior.length() > 0) {
						wt_params.put(behavior, wt_behavior);
					}
					// The subscription level is judged from the first item alone. A bookmark with
					// no items is reported as standard.
					if (bookmark.getItemsCount() > 0) {
						BaseItem item = bookmark.getItem(0);
						if (item.isPaid()) {
							wt_params.put(contentSubscription, premium);
						} else {
							wt_params.put(contentSubscription, standard);
						}
					} else {
						wt_params.put(contentSubscription, standard);
					}
				}
				
				// This overload always reports the content type as "articles".
				wt_params.put(contentType, typeArticles);
				wtEvent.onScreenView(wt_screenpath, wt_title, eventView, wt_params, wt_path);
			} catch (IllegalCalnenixParameterValueException e) {
				Diagnostics.e("Metric Reporting", "onScreenView failed");
			}
		}
	}
	
	// event + 2 more parameters (more indepth values)
	public static void trackEvent(String event, String param1, String param2) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, event + " " + param1 + " " + param2);
		}
		
		if (pageviewEvents != null) {
			if (pageviewEvents.containsKey(event)) {
				mPageViews++;
			}
		}
		
		if (flurryId.length() > 0) {
			HashMap<String, String> flurry = buildParameters();
			flurry.put(channelid, param1);
			flurry.put(channelid, param2);
			flurry.put(data, param2);
			
			 // log event to Flurry
			FlurryAgent.onEvent(event, flurry);
			FlurryAgent.onPageView();
		} else if (calnenixEnabled()) {
			HashMap<String, String> parameters = buildParameters();
			String screenpath = getScreenPath();
			
			// param1 names the bookmark and param2 the item within it. The feed title and behavior
			// keys are added only when the bookmark is found.
			BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(param1);
			BaseItem item = null;
			String behavior = "";
			String title = "";
			
			if (bookmark != null) {
				item = bookmark.getItem(param2);
				behavior = bookmark.attrs;
				parameters.put(feedTitle, bookmark.Label);
			}

			if (behavior.length() > 0) {
				parameters.put(EventLog.behavior, behavior);
			}
			
			try {
				// Events ending in "_item_view" are sent as media events, with param2 as the data
				// key. The defaults are an image viewer, "image/jpeg" and finished.
				// "start_video_item_view" switches to video and marks the event started, while
				// "finish_video_item_view" switches to video but stays finished. Any other
				// "_item_view" name keeps the image defaults without a content type.
				if (event.endsWith("_item_view")) {
					String WT_SCREENVIEW = "view";
					String WT_DESCRIPTION = EventLog.eventDescriptionImage;
					String WT_DATAKEY = param2;
					String WT_MIME_TYPE = "image/jpeg";
					String WT_MEDIAEVENT = EventLog.mediaEventTypeFinished;
					
					if (event.equals("photo_item_view")) {
						parameters.put(EventLog.contentType, typePhoto);
					} else if (event.equals("start_video_item_view")) {
						WT_DESCRIPTION = eventDescriptionVideo;
						WT_MEDIAEVENT = mediaEventTypeStarted;
						WT_MIME_TYPE = "video/mpeg";
						parameters.put(contentType, typeVideo);
					} else if (event.equals("finish_video_item_view")) {
						WT_DESCRIPTION = eventDescriptionVideo;
						WT_MIME_TYPE = "video/mpeg";
						parameters.put(contentType, typeVideo);
					}
					
					if (item != null) {
						addStoryDetail(parameters, item);
					}
					
					wtEvent.onMediaEvent(screenpath, WT_DESCRIPTION, WT_SCREENVIEW, parameters, "news", WT_DATAKEY, WT_MIME_TYPE, WT_MEDIAEVENT);
				} else if (event.startsWith("catalog_content_")) {
					Feed feed = GroupDataCache.getInstance().getFeedById(param1);
					if (event.compareTo("catalog_content_remove") == 0) {
						parameters.put(catalogAction, catalogRemoved);
					} else {
						parameters.put(catalogAction, catalogAdded);
					}
					parameters.put(catalogType, param2);
					if (feed != null) {
						parameters.put(catalogTitle, feed.Label);
					} else {
						parameters.put(catalogTitle, param1);
					}
					wtEvent.onCustomEvent("/" + catalogConfig,catalogConfig,parameters);
				} else if (event.compareTo("story_saved") == 0) {
					if (item != null) {
						title = item.getTitle();
						addStoryDetail(parameters, item);
					}
					// Appends the item key to the screen path, so "/sports" and "123" give
					// "/sports/123".
					screenpath += "/" + param2;
					parameters.put(contentType, typeArticle);
					wtEvent.onButtonClick(screenpath, title, eventSave, parameters);
				} else {
					if (item != null) {
						title = item.getTitle();
						addStoryDetail(parameters, item);
						if (item.needsFullStory()) {
							parameters.put(contentType, typeAbstract);
						} else {
							parameters.put(contentType, typeFullStory);
						}
						
						if (item.isPaid()) {
							parameters.put(contentSubscription, premium);
						} else {
							parameters.put(contentSubscription, standard);
						}
					}
					wtEvent.onScreenView(screenpath, title, eventView, parameters, bookmark != null ? bookmark.Label : "");
				}
			} catch (IllegalCalnenixParameterValueException e) {
				Diagnostics.e("Metric Reporting", "onScreenView failed");
			}
		}
	}
	
	// share of an arbitrary catterogy
	public static void trackEvent(String event, String param1, String param2, String param3) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, event + " " + param1 + " " + param2);
		}
		
		if (pageviewEvents != null) {
			if (pageviewEvents.containsKey(event)) {
				mPageViews++;
			}
		}
		
		if (flurryId.length() > 0) {
			HashMap<String, String> flurry = buildParameters();
			flurry.put(channelid, param1);
			flurry.put(channelid, param2);
			flurry.put(data, param2);
			
			 // log event to Flurry
			FlurryAgent.onEvent(event, flurry);
			FlurryAgent.onPageView();
		} else if (calnenixEnabled()) {
			HashMap<String, String> parameters = buildParameters();
			String screenpath = getScreenPath();

			BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(param1);
			BaseItem item = null;
			
			if (bookmark != null) {
				item = bookmark.getItem(param2);
				parameters.put(EventLog.feedTitle, bookmark.Label);
				if (bookmark.attrs.length() > 0) {
					parameters.put(behavior, bookmark.attrs);
				}
			}
			
			try {
				// This branch does not stop the item check below. If the bookmark and item are
				// also found, a second share click goes out, and it reuses the same map after
				// content type and service have been overwritten.
				if (event.equals("share_app")) {
					parameters.put(contentType, event);
					parameters.put(shareService, param3);
					wtEvent.onButtonClick(screenpath, event, eventShare, parameters);
				}
				
				// An item share appends param2 to the screen path, as the story_saved case does.
				if (item != null) {
					addStoryDetail(parameters, item);
					parameters.put(contentType, typeArticle);
					parameters.put(shareService, param3);
					screenpath += "/" + param2;
					wtEvent.onButtonClick(screenpath, item.getTitle(), eventShare, parameters);
				}
			} catch (IllegalCalnenixParameterValueException e) {
				Diagnostics.e("Metric Reporting", "onScreenView failed");
			}
		}
	}
	
	/**
	 * Unlike trackEvent, ad events neither count toward page views nor record a Flurry page view.
	 * On Calnenix, "ad_click" is sent as a click with the position, and any other event as an
	 * impression whose ad list holds only the position.
	 */
	public static void trackAdEvent(String event, String param1, String url, int param2, String position) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, event + " " + param1 + " " + param2);
		}

		if (flurryId.length() > 0) {
			HashMap<String, String> params = buildParameters();
			params.put(channelid, param1);
			// The int placement is stored as text, so 3 becomes "3".
			params.put(placement, param2 + "");

			 // log event to Flurry
			FlurryAgent.onEvent(event, params);
			
		} else if (calnenixEnabled()) {
			String wt_title;

			String screenpath = getScreenPath();
			
			BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(param1);
			HashMap<String, String> params = buildParameters();
			if (bookmark != null) {
				params.put(feedTitle, bookmark.Label);
			}
			
			try {
				params.put("ad-url", url);
				if (event.compareTo("ad_click") == 0) {
					wt_title = "";
					wtEvent.onAdClickEvent(screenpath, wt_title, event, params, position);
				} else {
					wt_title = "";
					String wt_ad[] = {position};
					wtEvent.onAdImpressionEvent(screenpath, wt_title, event, params, wt_ad);
				}
			} catch (IllegalCalnenixParameterValueException e) {
				Diagnostics.e("Metric Reporting", "onScreenView failed");
			}
		}
	}
}
