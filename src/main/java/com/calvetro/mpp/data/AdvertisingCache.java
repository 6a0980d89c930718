/*
 * Keeps one advertising item per placement slot and loads in-house ("mpp") ads on two background
 * workers, one for ad metadata and one for ad images. getInstance creates the singleton, starts
 * both workers and sets up the Nexage manager. getNextAd returns the cached item for a slot, and
 * the item picks its provider from its bookmark or from app settings. For mpp items, setAdView
 * queues a media request; a successful response may queue an image request, and the item's
 * listener is told when content can be shown. For other providers, SDK callbacks on the item
 * update its timestamp, failure count and report string, while interstitial ads are gated by a
 * time limit, a per-session count and page views kept in shared preferences.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.HttpRequest;
import com.calvetro.mpp.server.MppAdvertisement;
import com.calvetro.mpp.util.Utils;
import com.calvetro.xad.XadView;
import com.calvetro.xad.XadViewListener;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageBaseAdView;
import com.nexage.android.NexageListener;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;
import com.smartadserver.library.SmartAdServerAdView;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdvertisingCache {

	/**
	 * Event names passed to EventLog.trackAdEvent for impressions and clicks, including
	 * interstitial impressions.
	 */
	public static final String ad_impression = "ad_impression";
	public static final String ad_click = "ad_click";
	private static final String TAG = "AdvertisingCache";
	/**
	 * Provider keys compared with AdMethod by the is...Ad() checks and by reset.
	 */
	private static final String MPP = "mpp";
	private static final String YOC = "yoc";
	private static final String ADMARVEL = "admarvel";
	private static final String NEXAGE = "nexage";
	private static final String ADMOB = "admob";
	private static final String MICROAD = "microad";
	private static final String VDOPIA = "vdopia";
	private static final String XAD = "xad";
	private static final String NONE = "none";

	/**
	 * Prefixes for the comma-separated report strings built in the onReceiveAd callbacks, e.g.
	 * "provider:nexage,site:<id>,partnerid:".
	 */
	private static final String provider_param = "provider:";
	private static final String siteid_param = "site:";
	private static final String partnerid_param = "partnerid:";

	/**
	 * Length of mCachedItems; getNextAd returns null for any placement type outside 0..3.
	 */
	public static final int MAX_AD_POSTION_TYPE = 4;
	
	/**
	 * Shared preferences file holding the interstitial keys "iad-last-displayed" (epoch ms) and
	 * "iad-ads-displayed" (count this session).
	 */
	private static final String PREFS_NAME = "ad_settings";
	
	/**
	 * Assigned on the first getInstance call and reused from then on, including by the worker
	 * threads.
	 */
	private static AdvertisingCache mInstance = null;
	/**
	 * FIFO of items waiting for the media worker; every access locks the list itself.
	 */
	private final List<AdvertisingItem> mMediaRequests = new ArrayList<AdvertisingItem>();
	/**
	 * Holds at most one item, because pushImageRequest clears the list before adding.
	 */
	private final List<AdvertisingItem> mImageRequests = new ArrayList<AdvertisingItem>();
	/**
	 * Monitors the workers wait on; each push notifies the matching monitor so a waiting worker
	 * wakes.
	 */
	private static Object csMediaThread = new Object();
	private static Object csImageThread = new Object();
	/**
	 * One item per placement type index, created lazily by getNextAd and returned again on later
	 * calls.
	 */
	private final AdvertisingItem[] mCachedItems = new AdvertisingItem[MAX_AD_POSTION_TYPE];
	private Thread mMediaThread = null;
	/**
	 * True while the media worker drains its queue; pushMediaRequest skips the notify then,
	 * because the worker keeps popping until the queue is empty.
	 */
	private volatile boolean mBusy = false;
	private Thread mImageThread = null;
	private volatile boolean iBusy = false;
	/**
	 * The current interstitial request; null until requestInterstitialAd passes its gates, and set
	 * back to null once an ad is shown.
	 */
	private InterstitialAdListener mInterstitialAd = null;

	/**
	 * Called when an item has something to display: mpp text or image, or an ad received by an SDK
	 * view.
	 */
	public interface AdvertisingItemReadyListener {
		void onAdvertisingItemReady(AdvertisingItem item);
	}

	/**
	 * One ad slot and its state. It also serves as the Runnable that sends view and audit reports
	 * on a separate thread, and as the listener for the AdMarvel, Nexage, XAD and SmartAdServer
	 * views.
	 */
	public class AdvertisingItem implements Runnable, AdMarvelView.AdMarvelViewListener,
			NexageListener, XadViewListener, SmartAdServerAdView.SmartAdServerAdViewDelegate {

		/**
		 * Placement types double as indexes into mCachedItems; LIST and DETAIL share 0, and reset
		 * uses the details provider only for type 0.
		 */
		public static final int PLACEMENT_LIST = 0;
		public static final int PLACEMENT_DETAIL = 0;
		public static final int PLACEMENT_HOMESCREEN = 1;
		public static final int PLACEMENT_INTERSTITIAL = 3;
		
		/**
		 * Position strings passed to EventLog with each ad event; new items start in the header
		 * position.
		 */
		public static final String POSITION_HEADER = "header";
		public static final String POSITION_FOOTER = "footer";
		public static final String POSITION_BODY = "body";
		
		private AdvertisingItemReadyListener mListener = null;
		public String PlacementID = "";
		public String AdTab = "";
		public String AdId = "";
		public String AdMediaUrl = "";
		public String AdImageClickUrl = "";
		public String AdText = "";
		public String AdAltText = "";
		private String siteId = "";
		private String position = POSITION_HEADER;
		private String defaultKeywords = "";

		private String AdImgSrcUrl = "";
		private int AdImageBytes = 0;
		private View AdView = null;
		private byte[] AdImage = null;

		/**
		 * Selects the request that handleNextRequest performs; requestMedia moves it to 1 once an
		 * image must be fetched.
		 */
		private int AdState = 0; // 0=MediaRequest, 1=ImageRequest
		private String AdReport = "";
		private String AdAudit = "";
		private boolean bReportedAudit = false;
		/**
		 * False means a request may still be queued. reset clears both flags only for mpp items,
		 * so items from other providers never queue media requests.
		 */
		private boolean bMediaRequested = true;
		private boolean bImageRequested = true;
		private String AdMethod = "";
		
		/**
		 * Timestamp rules used by isExpired: 0 never expires; 1 lies so far in the past that the
		 * item counts as expired at once; any other value is the last request or receive time in
		 * ms.
		 */
		private long timestamp=0;
		/**
		 * Expiry window in ms; reset replaces it with the AppSettings interval, and requestMedia
		 * replaces it with a positive server TTL.
		 */
		private long expiration=(Configuration.ads_min_refresh_interval()*1000);
		/**
		 * Counts consecutive failed loads; a received ad resets it to 0, and an AdMarvel
		 * no-network failure sets it straight to 4.
		 */
		private int mFailures=0;
		/**
		 * Listing content from the XAD view; cleared when an XAD load fails.
		 */
		private Object mContent = null;
		private int mAdPlacementType = 0;

		/**
		 * The placement type must be set before reset, which uses it to choose between the details
		 * and item-view providers.
		 */
		public AdvertisingItem(String adtab, int placementtype){
			mAdPlacementType = placementtype;
			reset(adtab);
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "**** getNextAd : " + AdTab);
			}
		}
		
		/**
		 * Runnable Implementation
		 */
		public synchronized void run() {
			// Sends the view and audit reports at most once per loaded ad; clearMembers re-arms
			// the flag. Only requestMedia sets AdAudit, so this does nothing for SDK-served ads.
			// Because the method is synchronized, a second impression thread waits and then sees
			// bReportedAudit set.
			if (!AdAudit.equals("") && (!bReportedAudit)) {
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "Reporting view for ad:" + AdTab);
				}
				// Type 0 is the view report; reportClick sends type 1 for the same AdReport.
				MppAdvertisement psAd = new MppAdvertisement(AdReport, 0, AdTab);
				psAd.run();
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "Reporting audit for ad:" + AdImgSrcUrl);
				}
				HttpRequest ps = new HttpRequest();
				try {
					ps.doRequest(AdAudit, false, null);
				} catch (MalformedURLException e) {
					Diagnostics.e(TAG, e);
				} catch (IOException e) {
					Diagnostics.e(TAG, e);
				}
				// Set even when the audit request throws, so a failed audit is not sent again for
				// this ad.
				bReportedAudit = true;
			}
		}
		
		public Object getAdMediaContent() {
			return mContent;
		}
		
		/**
		 * Rebuilds the item for a tab. The provider comes from the bookmark, or from
		 * AppSettings.ads_provider when the bookmark gives none or the tab is empty. The site id
		 * is the YOC one for YOC and the AdMarvel one otherwise. Example: type 1 with a bookmark
		 * whose item-view provider is "" falls back to the app default. PlacementID keeps its old
		 * value when addtab is null or empty, because clearMembers leaves it alone.
		 */
		public void reset(String addtab) {
			clearMembers();
			AdMethod = "";
			if (addtab != null && addtab.length() > 0) {
				PlacementID = addtab;
				Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(addtab);
				if (bmark != null) {
					AdTab = bmark.Label;
					if (mAdPlacementType == 0) {
						AdMethod = bmark.ads_details_provider();
					} else {
						AdMethod = bmark.ads_itemview_provider();
					}
					if (AdMethod.equals(YOC)) {
						siteId = bmark.yoc_siteid();
					} else {
						siteId = bmark.admarvel_siteid();
					}
					defaultKeywords = bmark.Label;
				} else {
					siteId = AppSettings.getInstance().admarvel_siteid();
				}
				// The bookmark label may be null; the rest of the code calls AdTab.length() and
				// equals without null checks.
				if (AdTab == null) {
					AdTab = "";
				}
			}
			if (AdMethod.length() == 0) {
				AdMethod = AppSettings.getInstance().ads_provider();
			}
			// mpp items become eligible for setAdView and getAdImageBitmap to queue requests, and
			// they do not expire until data arrives. Other providers start with timestamp 1, which
			// makes them expired at once so the caller loads them.
			if (AdMethod.equals(MPP)) {
				bMediaRequested = false;
				bImageRequested = false;
				timestamp = 0;
			} else {
				bMediaRequested = true;
				bImageRequested = true;
				timestamp = 1;
			}
			// Overwrites the window for every provider; for mpp items it only matters after
			// requestMedia sets a real timestamp.
			setExpirationInterval(AppSettings.getInstance().ads_min_refresh_interval()*1000);
		}

		public String getSiteId() {
			return siteId;
		}
		
		public String getAdPosition() {
			return position;
		}
		
		public void setAdPosition(String pos) {
			position = pos;
		}
		
		public String getDefaultKewyords() {
			return defaultKeywords;
		}

		/**
		 * Reports only the media flag; the image flag is tracked separately.
		 */
		public boolean isRequested() {
			return bMediaRequested;
		}
		
		/**
		 * Restarts the expiry window from now.
		 */
		public void setAdRequested() {
			timestamp = (new Date()).getTime();
		}
		
		public void setExpirationInterval(long value) {
			expiration = value;
		}
		
		public boolean isExpired() {
			if (timestamp == 0) return false; // Mpp Ads do not expires
			
			// Example: a 60000 ms window with the ad received 59500 ms ago leaves 500, which is
			// clamped to 0, so the item is expired. At 50000 ms ago it leaves 10000 and is not
			// expired. Negative values also count as expired.
			long remaining = (expiration - ((new Date()).getTime() - timestamp));
			
			if (remaining < 1000) remaining = 0;
	
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "ad expiration -- remaining="+remaining);
			}
			
			return remaining == 0;
		}
		
		public boolean isNone() {
			return AdMethod.equals(NONE);
		}
		
		public boolean isNexageAd () {
			return AdMethod.equals(NEXAGE);
		}
		
		public boolean isMppAd () {
			return AdMethod.equals(MPP);
		}

		public boolean isAdMobAd () {
			return AdMethod.equals(ADMOB);
		}

		public boolean isAdMarvelAd () {
			return AdMethod.equals(ADMARVEL);
		}
		
		public boolean isXadAd() {
			return AdMethod.equals(XAD);
		}
		
		public boolean isVdopiaAd() {
			return AdMethod.equals(VDOPIA);
		}

		public boolean isYOCAd() {
			return AdMethod.equals(YOC);
		}

		public boolean isMicroAd() {
			return AdMethod.equals(MICROAD);
		}
		
		public void setListener(AdvertisingItemReadyListener listener) {
			mListener = listener;
		}
		
		public void removeListener() {
			mListener = null;
		}
		
		/**
		 * The event is logged on the calling thread, while run() and its network reports execute
		 * on a new thread.
		 */
		protected void reportImpression() {
			EventLog.trackAdEvent(ad_impression, PlacementID, AdImageClickUrl, mAdPlacementType, position);

			Thread t = new Thread(this);
			t.start();
		}
		
		/**
		 * Unlike impressions, the click report runs on the calling thread.
		 */
		public void reportClick() {
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "Reporting click on ad:" + AdTab);
			}
			EventLog.trackAdEvent(ad_click, PlacementID, AdImageClickUrl, mAdPlacementType, position);
			MppAdvertisement psAd = new MppAdvertisement(AdReport, 1, AdTab);
			psAd.run();
		}
		
		/**
		 * Called by both workers with each worker's own HttpRequest. A new item is in state 0 and
		 * goes through requestMedia on the media worker; once requestMedia switches it to state 1,
		 * the image worker calls requestImage.
		 */
		public void handleNextRequest(HttpRequest ps) {
			switch (AdState) {
			case 0: requestMedia(ps);
				break;
			case 1: requestImage(ps);
				break;
			default:
				Diagnostics.e(TAG, "handleNextRequest invalid state " + AdState);
			}
		}
		
		/**
		 * When Process succeeds, copies the response into the item and stamps the time. The item
		 * then either queues its image or, when it has no fetchable image, notifies the listener
		 * if it has text. If Process returns false, nothing changes and no listener is called.
		 */
		private void requestMedia (HttpRequest ps) {
			MppAdvertisement psAd = new MppAdvertisement(AdTab);
			try {
				if (psAd.Process(false)) {
					AdImgSrcUrl = psAd.mImage;
					AdImageClickUrl = psAd.mLink;
					AdText = psAd.mText;
					AdAltText = psAd.mAltText;
					AdAudit = psAd.mAudit;
					AdReport = psAd.mReport;
					timestamp = (new Date()).getTime();
					// The TTL is used directly as milliseconds; zero or a negative value keeps the
					// window set by reset.
					if (psAd.mTTL > 0) {
						expiration = psAd.mTTL;
					}
					if (AdImageClickUrl.length() == 0)
						Diagnostics.w(TAG, "invalid click url");
					
					// Start image request 
					if (AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf("http://") == 0) {
						AdState = 1; // set state to ImageRequest
						AdvertisingCache.getInstance().pushImageRequest(this);
						// Set so getAdImageBitmap does not queue the same image again.
						bImageRequested = true;
					} else {
						if (AdText.length() > 0 || AdAltText.length() > 0) {
							if (mListener != null) {
								mListener.onAdvertisingItemReady(this);
							}
						}
					}
				}
			} catch (EOFException e) {
				// The item stays in state 0 with bMediaRequested true, so setAdView will not queue
				// it again until reset.
				Diagnostics.e(TAG, e);
			}
		}
		
		private void requestImage (HttpRequest ps) {
			try {
				// Connect timeout 3 s and read timeout 5 s; doRequest returns the byte count, and
				// the bytes are read from ps.data.
				ps.setConnectTimeout(3000);
				ps.setReadTimeout(5000);
				AdImageBytes = ps.doRequest(AdImgSrcUrl, false, null);
				
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "AdImageBytes = " + AdImageBytes);
				}
				
				if (AdImageBytes > 0) {
					timestamp = (new Date()).getTime();
					AdImage = ps.data;
					if (mListener != null) {
						mListener.onAdvertisingItemReady(this);
					} else {
						Diagnostics.w(TAG, "NO ad image listener set.");
					}
				}
			} catch (MalformedURLException e) {
				// Only a socket timeout clears bImageRequested, which lets the next
				// getAdImageBitmap call queue the image again; other failures leave it set until
				// reset.
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
			} catch (SocketTimeoutException e) {
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
				bImageRequested = false;
			} catch (IOException e) {
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			} catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
		}
		
		/**
		 * Decodes the stored bytes on every call and reports an impression each time image data
		 * exists, even if decoding returns null. inPurgeable lets the platform reclaim the pixel
		 * memory. Returns null until the image arrives, and re-queues the fetch after a timed-out
		 * attempt.
		 */
		public Bitmap getAdImageBitmap() {
			Bitmap bitmap = null;
			try {
				if (AdImage != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					bitmap = BitmapFactory.decodeByteArray(AdImage, 0, AdImage.length, options);
					reportImpression();
				} else {
					if(!bImageRequested) {
						if (AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf("http://") == 0) {
							AdvertisingCache.getInstance().pushImageRequest(this);
							bImageRequested = true;
						}
					}
				}
			} catch(RuntimeException e) {
				Diagnostics.w(TAG, e); 
			}
			return bitmap;
		}
		
		/**
		 * For mpp items, the first non-null view with a non-empty tab queues the media request and
		 * is stored; later non-null views are ignored while the request stands. A null view or an
		 * empty tab clears AdView. Other providers store the view unconditionally.
		 */
		public void setAdView (View adView) {
			if (isMppAd()) {
				if (adView != null && AdTab.length() > 0) {
					if(!bMediaRequested) {
						AdvertisingCache.getInstance().pushMediaRequest(this);
						bMediaRequested = true;
						AdView = adView;
					}
				} else {
					AdView = null;
				}
			} else {
				AdView = adView;
			}
		}

		public View getAdView() {
			return AdView;
		}
		
		/**
		 * Leaves PlacementID, the listener, the requested flags, the timestamp, the expiry window
		 * and the failure count untouched; reset sets those it needs.
		 */
		private void clearMembers() {
			AdTab = "";
			AdId = "";
			AdMediaUrl = "";
			AdImageClickUrl = "";
			AdText = "";
			AdAltText = "";
			AdImgSrcUrl = "";
			AdImageBytes = 0;
			AdView = null;
			AdImage = null;
			AdState = 0;
			AdReport = "";
			AdAudit = "";
			mContent = null;
			bReportedAudit = false;
		}
		
		public int getFailureCount() {
			return mFailures;
		}
		
		/**
		 * AdMarvelViewListener Implementation
		 */
		public void onClickAd(AdMarvelView v, String url) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onClickAd - admarvel");
			}
			reportClick();
		}

		public void onFailedToReceiveAd(AdMarvelView v, int errorCode, com.admarvel.android.ads.Utils.ErrorReason reason) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - admarvel - reason = "+ reason);
			// A value of 4 marks no connectivity; the failure count is exposed through
			// getFailureCount.
			if(reason == com.admarvel.android.ads.Utils.ErrorReason.NO_NETWORK_CONNECTIVITY)
				mFailures = 4; //just don't load more ads if there's no network connectivity
			else
				mFailures++; //load the next ad after we've waited enough time
			// Timestamp 1 makes isExpired return true on the next check.
			timestamp = 1; // reset the timestamp so we can try to re-download the image
		}

		/**
		 * The listener is called before AdReport is assigned, so it sees the previous report
		 * string. reportImpression runs last, after the new AdReport is set.
		 */
		public void onReceiveAd(AdMarvelView v) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onReceiveAd - admarvel");
			}
			
			timestamp = (new Date()).getTime();
			mFailures = 0;
			
			StringBuilder report = new StringBuilder(80);
			// Example result: "provider:admarvel,site:<site id>,partnerid:<partner id>".
			report.append(provider_param).append(AdMethod).append(",");
			report.append(siteid_param).append(AppSettings.getInstance().admarvel_siteid()).append(",");
			report.append(partnerid_param).append(AppSettings.getInstance().admarvel_partnerid());
			
			if (mListener != null) {
				mListener.onAdvertisingItemReady(this);
			}
			
			AdReport = report.toString();
			reportImpression();
		}
		
		public void onRequestAd(AdMarvelView v) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onRequestAd - admarvel");
			}
			timestamp = (new Date()).getTime();
		}
		
		public void onClose() {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onClose() - admarvel");
			}
		}
		
		public void onExpand() {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onExpand - admarvel");
			}
		}
		
		/**
		 * NexageListener Implementation
		 */

		public void onDisplayAd (NexageBaseAdView v) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onDisplayAd - nexage");
			}
			// AdView must already have been set through setAdView, or this callback and the
			// failure callback below dereference null.
			AdView.setVisibility(View.VISIBLE);
		}
		
		public void onFailedToReceiveAd (NexageBaseAdView v) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - nexage");
			mFailures++;
			timestamp = 1; // reset the timestamp so we can try to re-download the image
			// The failed Nexage view is hidden until onDisplayAd shows it again.
			AdView.setVisibility(View.INVISIBLE);
		}
		
		public void onReceiveAd (NexageBaseAdView v) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onReceiveAd - nexage");
			}
			
			timestamp = (new Date()).getTime();
			mFailures = 0;
			
			StringBuilder report = new StringBuilder(80);
			report.append(provider_param).append(AdMethod).append(",");
			report.append(siteid_param).append(AppSettings.getInstance().nexage_siteid()).append(",");
			// The trailing partnerid key is kept with an empty value so the string keeps three
			// fields.
			report.append(partnerid_param); // no partnerid
			
			if (mListener != null) {
				mListener.onAdvertisingItemReady(this);
			}
			
			AdReport = report.toString();
			reportImpression();
		}
		
		/**
		 * XadViewListener Implementation
		 */
		@Override
		public void onClickAd(XadView view, String arg1) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onClickAd - xad");
			}
			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(XadView view, int arg1, int arg2) {
			Diagnostics.w(TAG, "onFailedToReceiveAd - xad - "+AdTab);
			mFailures++;
			timestamp = 1; // reset the timestamp so we can try to re-download the image
			mContent = null;
		}

		@Override
		public void onReceiveAd(XadView view) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onReceiveAd - xad - "+AdTab);
			}
			
			timestamp = (new Date()).getTime();
			mFailures = 0;
			
			StringBuilder report = new StringBuilder(80);
			report.append(provider_param).append(AdMethod).append(",");
			// The XAD report has an empty site field.
			report.append(siteid_param).append(",");
			report.append(partnerid_param).append(AppSettings.getInstance().xad_partnerid());
			
			if (mListener != null) {
				mListener.onAdvertisingItemReady(this);
			}
			
			AdReport = report.toString();
			// The listing content is stored after the listener has been notified; during that
			// callback getAdMediaContent still returns the old value.
			mContent = view.getListingContent();

			reportImpression();
		}

		@Override
		public void onRequestAd(XadView arg0) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onRequestAd - xad - "+AdTab);
			}
			timestamp = (new Date()).getTime();
		}
		
		/**
		 * SmartAdServerAdView implementation
		 */

		@Override
		public void onAdDownloadComplete(SmartAdServerAdView view) {
			// SmartAdServer success callbacks only notify the listener; they do not touch the
			// timestamp, the failure count or the impression report.
			if (mListener != null) {
				mListener.onAdvertisingItemReady(this);
			}
		}

		@Override
		public void onAdDownloadFailed(SmartAdServerAdView view) {
			Diagnostics.w(TAG, "onAdDownloadFailed - YOC - "+AdTab);
			mFailures++;
			timestamp = 1; // reset the timestamp so we can try to re-download the image
		}

		@Override
		public void onAdImageDownloadComplete(SmartAdServerAdView view, boolean arg1) {
			if (mListener != null) {
				mListener.onAdvertisingItemReady(this);
			}
		}

		@Override
		public void onAdImageDownloadFailed(SmartAdServerAdView view, boolean arg1) {
			Diagnostics.w(TAG, "onAdImageDownloadFailed - YOC - "+AdTab);
			mFailures++;
			timestamp = 1; // reset the timestamp so we can try to re-download the image
		}

		@Override
		public void onClick(SmartAdServerAdView view) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "onClickAd - YOC");
			}
			reportClick();
		}
	};

	/**
	 * mInstance is assigned before the workers start, so their own getInstance calls return this
	 * instance instead of creating another.
	 */
	static public AdvertisingCache getInstance() {
		if (mInstance == null) {
			mInstance = new AdvertisingCache();
			mInstance.startMediaThread();
			mInstance.startImageThread();
			NexageAdManager.setApplicationName(Configuration.getProperty("mpp-branding"));
			NexageAdManager.setLogging(Configuration.getDebugBuild());
			NexageAdManager.setDCN(AppSettings.getInstance().nexage_siteid());
		}
		return mInstance;
	}
	
	/**
	 * Resets only the session count; the last-displayed time remains, so the hour limit still
	 * applies across sessions.
	 */
	public static void resetSessionValues () {
		Context ctx = Configuration.getApplicationContext();
		if (ctx != null) {
			SharedPreferences getPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = getPrefs.edit();
			prefEditor.putInt("iad-ads-displayed", 0);
			prefEditor.commit();
		}
	}

	/**
	 * With no interstitial pending, checks in order the hour limit since the last display, the
	 * session maximum, connectivity and a 1xRTT-only link, and requests a new ad only if all pass.
	 * Example: a limit of 2 hours is 7,200,000 ms; an ad shown 1 hour ago gives 3,600,000, which
	 * is below the limit, so nothing is requested. With a request already made, it retries only
	 * one that completed and failed.
	 */
	public void requestInterstitialAd () {
		if (!AppSettings.getInstance().ads_interstitial_enabled()) {
			Diagnostics.d(TAG, "requestInterstitialAd, not enabled");
		} else {
			AdParameters.setAppId(Configuration.rhythm_interstitial_siteid());
			if (mInterstitialAd == null) {
				long last_displayed = 0;
				int ads_displayed = 0;
				Context ctx = Configuration.getApplicationContext();
				// Without a context, both stored values stay 0, which passes the time and count
				// checks.
				if (ctx != null) {
					SharedPreferences getPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					last_displayed = getPrefs.getLong("iad-last-displayed", 0);
					ads_displayed = getPrefs.getInt("iad-ads-displayed", 0);
				}
				long now = System.currentTimeMillis();
				long limit = AppSettings.getInstance().ads_interstitial_limit()*1000*60*60;
				long remaining = now - last_displayed;
				if (remaining < limit) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "requestInterstitialAd, ads_interstitial_limit failed, remaining="+remaining);
					}
				} else if (ads_displayed >= AppSettings.getInstance().ads_interstitial_session_max()) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "requestInterstitialAd, ads_interstitial_session_max failed, ads_displayed="+ads_displayed);
					}
				} else if (!Utils.isNetworkConnected(ctx)) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "requestInterstitialAd, failed, no connectivity");
					}
				} else if (Utils.only1xRttAvailable()) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "requestInterstitialAd, failed, only1xRttAvailable");
					}
				} else {
					mInterstitialAd = new InterstitialAdListener(Configuration.getApplicationContext());
				}
			} else {
				if (mInterstitialAd.requestCompleted()) {
					if (!mInterstitialAd.requestSucceeded()) {
						mInterstitialAd.retryRequest();
					}
				}
			}
		}
	}

	/**
	 * The first ad of a session needs ads_interstitial_session_initial page views; each later ad
	 * needs ads_interstitial_session_every views, counted from the reset in showAd. Example: with
	 * initial 3 and every 5, ads appear after 3 views and then after every 5 more.
	 */
	public void showInterstitialAd (String channelid) {
		if (mInterstitialAd != null) {
			int ads_displayed = 0;
			Context ctx = Configuration.getApplicationContext();
			if (ctx != null) {
				ads_displayed = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("iad-ads-displayed", 0);
			}
			if (ads_displayed == 0) {
				int pageviews = EventLog.getPageViewCount();
				if (pageviews < AppSettings.getInstance().ads_interstitial_session_initial()) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "showInterstitialAd, ads_interstitial_session_initial failed, pageviews="+pageviews);
					}
					return;
				}
			}
			if (ads_displayed > 0) {
				int pageviews = EventLog.getPageViewCount();
				if (pageviews < AppSettings.getInstance().ads_interstitial_session_every()) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "showInterstitialAd, ads_interstitial_session_every failed, pageviews="+pageviews);
					}
					return;
				}
			}
			// After a display, the follow-up request goes through the same gates; with a positive
			// hour limit it is skipped, since the display time was just stored.
			if (mInterstitialAd.showAd(channelid)) {
				mInterstitialAd = null;
				requestInterstitialAd();
			}
		}
	}

	/**
	 * Wraps one InterstitialAdView and records its callback results in flags that
	 * requestInterstitialAd and showAd read.
	 */
	public class InterstitialAdListener implements AdEventListener<InterstitialAdView> {
		
		boolean mIsReady = false;
		boolean mReceived = false;
		boolean mRequestFailed = false;
		InterstitialAdView mInterstitialAdView = null;

		/**
		 * Leaves the view null, so isAdReady is false and retryRequest does nothing.
		 */
		InterstitialAdListener () {
			// do nothing
		}

		/**
		 * Registers itself as listener before requesting, so every callback for this request
		 * reaches these flags.
		 */
		public InterstitialAdListener (Context ctx) {
			mInterstitialAdView = new InterstitialAdView(ctx);
			mInterstitialAdView.setAdEventListener(this);
			mInterstitialAdView.requestNewAd();
		}

		public boolean isAdReady () {
			if (mInterstitialAdView != null) {
				return mIsReady;
			}
			return false;
		}
		
		public boolean requestSucceeded() {
			return mReceived;
		}

		/**
		 * True once the SDK has reported either a received ad or no ad.
		 */
		public boolean requestCompleted() {
			return mReceived || mRequestFailed;
		}

		/**
		 * mRequestFailed is not cleared, so later requestInterstitialAd calls keep retrying while
		 * mReceived stays false.
		 */
		public void retryRequest() {
			if (mRequestFailed && mInterstitialAdView != null) {
				mInterstitialAdView.requestNewAd();
			}
		}
		
		/**
		 * Showing depends on onAdReady, not on onAdReceived. A display stores the time, increments
		 * the session count, logs an impression with the ad title and resets the page view count
		 * used by showInterstitialAd.
		 */
		public boolean showAd (String channelid) {
			boolean bShown = false;
			if (isAdReady()) {
				Context ctx = Configuration.getApplicationContext();
				if (ctx != null) {
					SharedPreferences getPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = getPrefs.edit();
					prefEditor.putLong("iad-last-displayed", System.currentTimeMillis());
					int ads_displayed = getPrefs.getInt("iad-ads-displayed", 0) + 1;
					prefEditor.putInt("iad-ads-displayed", ads_displayed);
					prefEditor.commit();
				}
				EventLog.trackAdEvent(ad_impression, channelid, mInterstitialAdView.getCurrentAdTitle(), AdvertisingItem.PLACEMENT_INTERSTITIAL, AdvertisingItem.POSITION_BODY);
				mInterstitialAdView.showAsTakeover();
				EventLog.resetPageViewCount();
				bShown = true;
			} else {
				Diagnostics.i(TAG, "Interstitial ad not ready");
			}
			return bShown;
		}
		
		// InterstitialAdView callbacks

		@Override
		public void onAdReady(InterstitialAdView interstitialAdView) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i("InterstitialAdListener", "onAdReady");
			}
			mIsReady = true;
		}

		@Override
		public void onAdReceived(InterstitialAdView interstitialAdView) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i("InterstitialAdListener", "onAdReceived");
			}
			mReceived = true;
		}

		@Override
		public void onNoAdReceived(InterstitialAdView interstitialAdView, NoAdReason reason) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i("InterstitialAdListener", "onNoAdReceived, reason="+reason.name());
			}
			mRequestFailed = true;
		}

		@Override
		public void onWillRequestAd(InterstitialAdView interstitialAdView) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i("InterstitialAdListener", "onWillRequestAd");
			}
		}
		
	}

	/**
	 * Starts the worker only once; after its run method returns, nothing starts it again.
	 */
	private void startMediaThread() {
		if (mMediaThread == null) {
			mMediaThread = new Thread(mMediaProc);
			mMediaThread.start();
		}
	}
	
	private void startImageThread() {
		if (mImageThread == null) {
			mImageThread = new Thread(mImageProc);
			mImageThread.start();
		}
	}

	private AdvertisingCache() {
	}
	
	/**
	 * The first call for a slot fixes its tab; later calls return the same item whatever addtab
	 * is, so changing the tab means calling reset on the item.
	 */
	public AdvertisingItem getNextAd(String addtab, int placementtype) {
		AdvertisingItem item = null;
		
		if (placementtype >= MAX_AD_POSTION_TYPE || placementtype < 0) {
			return item;
		}
		
		item = mCachedItems[placementtype];
		if (item == null) 
		{
			item = new AdvertisingItem(addtab, placementtype);
			mCachedItems[placementtype] = item;
		}
		return item;
	}
	
	/**
	 * Appends to the FIFO. The busy check reads mBusy outside any lock; a worker that is draining
	 * the queue picks up the new item in the same pass.
	 */
	protected void pushMediaRequest(AdvertisingItem item) {
		synchronized (mMediaRequests) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "pushMediaRequest - " + item.AdTab);
			}
			mMediaRequests.add(item);
		}
		
		if (!mBusy) {
			synchronized (csMediaThread) {
				try {
					csMediaThread.notify();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any waiting image request is dropped, so only the newest one is fetched.
	 */
	protected void pushImageRequest(AdvertisingItem item) {
		synchronized (mImageRequests) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "pushImageRequest - " + item.AdTab);
			}
			mImageRequests.clear();
			mImageRequests.add(item);
		}
		
		if (!iBusy) {
			synchronized (csImageThread) {
				try {
					csImageThread.notify();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null when the queue is empty, which ends the worker's drain loop.
	 */
	protected AdvertisingItem popMediaRequest() {
		AdvertisingItem item = null;
		synchronized (mMediaRequests) {
			if (mMediaRequests.size() > 0) {
				item = mMediaRequests.get(0);
				if (Diagnostics.getInstance().isEnabled(3)) {
					Diagnostics.i(TAG, "popMediaRequest - " + item.AdTab);
				}
				mMediaRequests.remove(0);
			}
		}
		return item;
	}
	
	protected AdvertisingItem popImageRequest() {
		AdvertisingItem item = null;
		synchronized (mImageRequests) {
			if (mImageRequests.size() > 0) {
				item = mImageRequests.get(0);
				if (Diagnostics.getInstance().isEnabled(3)) {
					Diagnostics.i(TAG, "popImageRequest - " + item.AdTab);
				}
				mImageRequests.remove(0);
			}
		}
		return item;
	}
	
	/**
	 * The worker holds the monitor the whole time it runs, except inside wait(). A notify only
	 * lands while it waits, and at the end of each round it goes back to waiting until the next
	 * push, unless a request is already queued.
	 */
	private final Runnable mMediaProc = new Runnable() {
		public void run() {
			// One HttpRequest is reused for every media request this worker handles.
			HttpRequest ps = new HttpRequest();
			synchronized (csMediaThread) {
				try {
					while (true) {
						boolean empty;
						synchronized (mMediaRequests) {
							empty = mMediaRequests.isEmpty();
						}
						// Waits only when the queue is empty, so items queued before the worker
						// first reached here are still handled.
						if (empty) {
							csMediaThread.wait();
						}
						AdvertisingCache.getInstance().mBusy = true;
						for (AdvertisingItem item = AdvertisingCache.getInstance().popMediaRequest();
								item != null;
								item = AdvertisingCache.getInstance().popMediaRequest())
						{
							item.handleNextRequest(ps);
						}
						// After clearing the flag, the loop checks the queue again before waiting.
						mBusy = false;
					}
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Works like the media worker but uses the image queue and iBusy; the items it pops are in
	 * state 1, so it runs requestImage.
	 */
	private final Runnable mImageProc = new Runnable() {
		public void run() {
			HttpRequest ps = new HttpRequest();
			synchronized (csImageThread) {
				try {
					while (true) {
						boolean empty;
						synchronized (mImageRequests) {
							empty = mImageRequests.isEmpty();
						}
						if (empty) {
							csImageThread.wait();
						}
						AdvertisingCache.getInstance().iBusy = true;
						for (AdvertisingItem item = AdvertisingCache.getInstance().popImageRequest();
								item != null;
								item = AdvertisingCache.getInstance().popImageRequest())
						{
							item.handleNextRequest(ps);
						}
						iBusy = false;
					}
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
