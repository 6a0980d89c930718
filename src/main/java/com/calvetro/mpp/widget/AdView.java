/*
 * Shows one ad slot whose content comes from an AdvertisingCache item, picking between a plain
 * image ad and several network SDK views by the item's type. createAdView either fetches a new
 * item or retries the current one. The branch for that type then builds or reattaches the network
 * view, stores it back on the item, and asks for a new ad only when the item is expired. The item
 * calls back through onAdvertisingItemReady, which posts UpdateAd to this view's Handler to show
 * the image and the close button. Pressing close removes the current ad view and stops later
 * createAdView(bookmarkId, keywords) calls.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.LocationUtils;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.calvetro.xad.XadView;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdBannerView;

import java.net.URLEncoder;
import java.util.HashMap;

import jp.co.microad.smartphone.sdk.MicroAdLayout;

/**
 * Registers itself as the listener of its current item, so late image downloads and ad loads can
 * update the slot.
 */
public class AdView extends LinearLayout implements AdvertisingCache.AdvertisingItemReadyListener {
    private final static String TAG = "AdView";

    /**
     * Key names for the AdMarvel target map; GEOLOCATION is also used as a log label in the other
     * branches.
     */
    private static final String KEYWORDS = "KEYWORDS";
    private static final String GEOLOCATION = "GEOLOCATION";

    /**
     * Bound to the looper of the thread that constructs the view, so every UpdateAd runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Null before the first createAdView and after resetAd; its failure count decides whether the
     * next call fetches, retries or gives up.
     */
    private AdvertisingCache.AdvertisingItem mAdItem = null;

    /**
     * Each network view field is non-null only while that type has been shown; it is reused while
     * the item still holds the same instance and this view is its parent.
     */
    private View mCloseButton = null;
    private ImageView mImageView = null;
    private AdMarvelView mAdmarvelView = null;
    private NexageAdView mNexageView = null;
    private WebView mVdopiaView = null;
    private XadView mXadView = null;
    private SmartAdServerAd mYOCAd = null;
    private MicroAdLayout mMicroAdView = null;
    private SmartAdServerAdBannerView mYOCView = null;
    /**
     * Makes sure the ad click listener is attached only once, however often createAdView runs.
     */
    private boolean mOnClickListenerSet = false;

    /**
     * Set by the close listener; resetAd does not clear it, so a closed slot stays closed for this
     * view's lifetime.
     */
    private boolean mOnCloseClicked = false;
    /**
     * Passed to getNextAd to choose which ad the cache returns; stays 0 unless setAdPlacement is
     * called.
     */
    private int mAdPlacement = 0;

    /**
     * Static, so one keyword list and one rotation cursor are shared by every AdView. The list is
     * read from settings once per process.
     */
    private static String mKeywords[] = null;
    private static int mKeywordIndex = 0;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public AdView(Context context) {
        this(context, null);
    }

    /**
     * The close button may be null; the listener it gets hides it and removes the current ad view.
     */
    public void setCloseButtonView(View closebtn) {
        mCloseButton = closebtn;
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(mOnClickClose);
        }
    }

    public void setAdPlacement(int placement) {
        mAdPlacement = placement;
    }

    /**
     * Drops all child views and the item, but keeps mOnCloseClicked and the click listener flag.
     */
    public void resetAd() {
        removeAllViews();

        mImageView = null;
        mAdmarvelView = null;
        mNexageView = null;
        mVdopiaView = null;
        mXadView = null;
        mYOCAd = null;
        mMicroAdView = null;
        mYOCView = null;

        mAdItem = null;
    }

    /**
     * Keywords are passed on unchanged to the per-type createAdView, which falls back to the
     * item's defaults when they are empty.
     */
    public void createAdView(final String bookmarkId, final String keywords) {


        if (mOnCloseClicked) {
            Diagnostics.d(TAG, "mOnCloseClicked=true, returing...");
            return;
        }

        // An item marked none means the cache has no ad for this slot, so nothing is shown.
        if (mAdItem != null && mAdItem.isNone()) {
            return;
        }

        if (!mOnClickListenerSet) {
            setOnClickListener(mOnClickAdImage);
            mOnClickListenerSet = true;
        }

        // With failure count 0 a fresh item is fetched. With counts 1 to 3 the same item is
        // retried by falling through to createAdView. A count of 4 or more closes the slot.
        if (mAdItem == null || mAdItem.getFailureCount() ==0) {
            mAdItem = AdvertisingCache.getInstance().getNextAd(bookmarkId, mAdPlacement);

            if (mAdItem == null) {
                Diagnostics.e(TAG, "mAdItem null");
                return;
            }

            if (mAdItem.isNone()) {
                return;
            }

            // Only the two known layout ids set a position; Nexage views read it when they are
            // constructed.
            if (getId() == R.id.ad_layout_top)
                mAdItem.setAdPosition("header");
            else if (getId() == R.id.ad_layout_bottom)
                mAdItem.setAdPosition("footer");
        }
        else if (mAdItem.getFailureCount() >3) {
            Diagnostics.w(TAG, "consecutive onFailedToReceiveAd exceeded");
            // Passing null is harmless because the close listener never reads its View argument.
            mOnClickClose.onClick(null);
            return;
        }

        createAdView(mAdItem, keywords);
    }

    /**
     * keywords must not be null, since its length is read before any check.
     */
    public void createAdView(final AdvertisingCache.AdvertisingItem adItem, String keywords){

        mAdItem = adItem;
        if (keywords.length() == 0)
            keywords = adItem.getDefaultKewyords();

        // Image ads always get a new ImageView with 5 dp top and bottom margins, replacing any
        // children.
        if (mAdItem.isMppAd()) {

            removeAllViews();

            Context context = getContext();

            mImageView = new ImageView(context);
            mAdItem.setAdView(mImageView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = Utils.getPixels(context,5);
            layoutParams.topMargin = Utils.getPixels(context,5);
            addView(mImageView, layoutParams);

            // If the bitmap is not loaded yet the view stays hidden and this view is registered,
            // so UpdateAd can show the image once it arrives.
            Bitmap adimage = mAdItem.getAdImageBitmap();
            if (adimage != null) {
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageBitmap(adimage);
            }
            else {
                mImageView.setVisibility(GONE);
                mAdItem.setListener(this);
            }

        } else if (mAdItem.isAdMarvelAd()) {
            try {

                Context context = getContext();

                // The view is rebuilt when there is none, when the item holds a different
                // instance, or when the current one is attached elsewhere; otherwise only the
                // request step runs.
                if (mAdmarvelView == null || mAdmarvelView != mAdItem.getAdView() ||
                        this != mAdmarvelView.getParent()) {

                    removeAllViews();

                    mAdmarvelView = (AdMarvelView) mAdItem.getAdView();
                    if (mAdmarvelView == null) {
                        mAdmarvelView = new AdMarvelView(context);

                        // A fully transparent background lets the slot's own background show
                        // through.
                        mAdmarvelView.setBackgroundColor(0x00000000);
                        mAdmarvelView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
                        mAdmarvelView.setListener(mAdItem);
                        mAdmarvelView.setGravity(Gravity.CENTER_HORIZONTAL);
                        mAdmarvelView.setVisibility(VISIBLE);
                    }
                    else {
                        // A View can have only one parent, and addView throws
                        // IllegalStateException for a child that is still attached, so it is
                        // detached first.
                        ViewGroup prevParent = (ViewGroup) mAdmarvelView.getParent();
                        if (prevParent != null)
                            prevParent.removeView(mAdmarvelView);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                    addView(mAdmarvelView, layoutParams);

                    // Storing the view on the item lets a later call reuse this instance instead
                    // of building a new one.
                    mAdItem.setAdView(mAdmarvelView);
                    mAdItem.setListener(this);
                }

                String partnerId = AppSettings.getInstance().admarvel_partnerid();
                String siteId = mAdItem.getSiteId();
                // Without a partner or site id the view stays attached but no ad is requested.
                if (partnerId.length() <= 0 || siteId.length() <= 0)
                    return;

                final HashMap<String, String> targetParams = new HashMap<String, String>();
                targetParams.put(KEYWORDS, keywords);

                if (AppSettings.getInstance().ads_send_location()) {
                    GeoLocation geoLocation = LocationUtils.getGeoLocation(context);
                    if (geoLocation != null) {
                        targetParams.put(GEOLOCATION, geoLocation.toString());
                        Diagnostics.d(TAG, GEOLOCATION +"=" + geoLocation);
                    }
                }

                // Asking only for expired items avoids a new network request on every layout pass;
                // setAdRequested marks the request.
                if (mAdItem.isExpired()) {
                    mAdmarvelView.requestNewAd(targetParams,
                            partnerId, siteId);
                    mAdItem.setAdRequested();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }
        }
        else if (mAdItem.isNexageAd()) {

            try {

                Context context = getContext();

                // True only when an existing view was detached from another parent; it is made
                // visible after the request below.
                boolean movedAdView = false;

                if (mNexageView == null || mNexageView != mAdItem.getAdView() ||
                        this != mNexageView.getParent()) {

                    removeAllViews();

                    mNexageView = (NexageAdView) mAdItem.getAdView();
                    if (mNexageView == null) {

                        // The mediation URL is set before the view is constructed.
                        NexageAdManager.setMediationURL(Configuration.nexage_mediation_url());
                        mNexageView = new NexageAdView(mAdItem.getAdPosition(), context);
                        mNexageView.setBackgroundColor(0x00000000);
                        mNexageView.setListener(mAdItem);
                        mNexageView.setVisibility(VISIBLE);
                        mNexageView.setRefreshInterval(0);
                        mNexageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    else {
                        ViewGroup prevParent = (ViewGroup) mNexageView.getParent();
                        if (prevParent != null) {
                            prevParent.removeView(mNexageView);
                            movedAdView = true;
                        }
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    addView(mNexageView, layoutParams);

                    mAdItem.setListener(this);
                    mAdItem.setAdView(mNexageView);
                }

                if (mAdItem.isExpired()) {
                    // The edition attribute is added before rollover, so the new request carries
                    // it.
                    NexageAdManager.addCustomAttribute("p(edition)", Configuration.getEdition());
                    mNexageView.rollover();
                    mAdItem.setAdRequested();
                }

                if (movedAdView) {
                    mNexageView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }


        }

        else if (mAdItem.isXadAd()) {

            // The listing content is read before the try block, but it is applied only when the
            // view is rebuilt.
            Object adListing = mAdItem.getAdMediaContent();
            Context context = getContext();

            try {

                if (mXadView == null || mXadView != mAdItem.getAdView() ||
                        this != mXadView.getParent()) {

                    removeAllViews();

                    mXadView = (XadView) mAdItem.getAdView();
                    if (mXadView == null) {
                        mXadView = new XadView(context);
                        // Dialing is turned off on tablet layouts.
                        mXadView.setDialEnabled(!Configuration.isTabletLayout());
                        mXadView.setBaseUrl(Configuration.xad_baseurl());
                        mXadView.setBackgroundColor(context.getResources().getColor(R.color.color_tab_not_focus));
                        mXadView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
                        mXadView.setVisibility(VISIBLE);
                        mXadView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    else {
                        ViewGroup prevParent = (ViewGroup) mXadView.getParent();
                        if (prevParent != null)
                            prevParent.removeView(mXadView);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    addView(mXadView, layoutParams);

                    mXadView.setListingContent(adListing);
                    mXadView.setListener(mAdItem);
                    mAdItem.setListener(this);
                    mAdItem.setAdView(mXadView);
                }

                String partnerId = AppSettings.getInstance().xad_partnerid();
                if (partnerId.length() <= 0)
                    return;

                // Example with keywords "a,b,c": calls send a, b, c, then the cursor wraps to 0
                // and a comes next. An empty setting splits to one empty keyword.
                if (mKeywords == null) {
                    mKeywords = AppSettings.getInstance().ads_brand_keywords().split(",");
                }

                final HashMap<String, String> targetParams = new HashMap<String, String>();

                // Rotate through the brand keywords, one per request
                String keyword = "";
                if (mKeywordIndex < mKeywords.length)
                    keyword = mKeywords[mKeywordIndex++];
                if (mKeywordIndex >= mKeywords.length)
                    mKeywordIndex = 0;

                // Only the single rotated brand keyword is sent; the keywords argument is not used
                // for this type.
                targetParams.put("i", keyword);

                if (AppSettings.getInstance().ads_send_location()) {
                    GeoLocation geoLocation = LocationUtils.getGeoLocation(context);
                    if (geoLocation != null) {
                        // Latitude and longitude are sent as separate "lat" and "long" entries,
                        // not as one combined string.
                        targetParams.put("lat", geoLocation.getLatitude());
                        targetParams.put("long", geoLocation.getLongitude());
                        Diagnostics.d(TAG, GEOLOCATION +"=" + geoLocation);
                    }
                }

                if (mAdItem.isExpired()) {
                    mXadView.requestNewAd(targetParams,
                            partnerId);
                    mAdItem.setAdRequested();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }
        }

        else if (mAdItem.isVdopiaAd()) {

            Context context = getContext();

            // This branch has no try block, so exceptions thrown here reach the caller.
            if (mVdopiaView == null || mVdopiaView != mAdItem.getAdView() ||
                    this != mVdopiaView.getParent()) {

                removeAllViews();

                mVdopiaView = (WebView) mAdItem.getAdView();
                if (mVdopiaView == null) {
                    mVdopiaView = new WebView(context);

                    // JavaScript is turned on before the ad page is loaded into the WebView.
                    mVdopiaView.getSettings().setJavaScriptEnabled(true);
                    mVdopiaView.setBackgroundColor(0x00000000);
                    mVdopiaView.setVisibility(VISIBLE);
                    mVdopiaView.setPadding(0,0,0,0);
                }
                else {
                    ViewGroup prevParent = (ViewGroup) mVdopiaView.getParent();
                    if (prevParent != null)
                        prevParent.removeView(mVdopiaView);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                addView(mVdopiaView, layoutParams);

                mAdItem.setAdView(mVdopiaView);
                mAdItem.setListener(this);
            }

            // When the item is expired, the same fixed URL is loaded each time, with no keywords
            // or location added.
            if (mAdItem.isExpired()) {

                String url = "http://serve.vdopia.com/adserver/html5/inwapads?version=1.0&ak=VDOPIA_API_KEY&adFormat=vdobanner&output=html";

                mVdopiaView.loadUrl(url);
                mAdItem.setAdRequested();
                mAdItem.setAdView(mVdopiaView);
            }
        }

        else if (mAdItem.isYOCAd()) {

            try {

                Context context = getContext();

                if (mYOCView == null || mYOCView != mAdItem.getAdView() ||
                        this != mYOCView.getParent()) {

                    removeAllViews();

                    mYOCView = (SmartAdServerAdBannerView) mAdItem.getAdView();
                    if (mYOCView == null) {

                        // A new banner view gets a new SmartAdServerAd, made at its first refresh
                        mYOCAd = null;

                        mYOCView = new SmartAdServerAdBannerView(context);
                        mYOCView.setBackgroundColor(Color.WHITE);

                        mYOCView.setDelegate(mAdItem);
                        mYOCView.setGravity(Gravity.CENTER_HORIZONTAL);
                        mYOCView.setVisibility(VISIBLE);
                    }
                    else {
                        ViewGroup prevParent = (ViewGroup) mYOCView.getParent();
                        if (prevParent != null)
                            prevParent.removeView(mYOCView);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    addView(mYOCView, layoutParams);

                    mAdItem.setAdView(mYOCView);
                    mAdItem.setListener(this);
                }

                String pageId = AppSettings.getInstance().yoc_pageid();
                String formatId = AppSettings.getInstance().yoc_formatid();
                String siteId = mAdItem.getSiteId();
                // All three ids are needed; if any is empty the view stays attached but no request
                // is made.
                if (pageId.length() <= 0 || siteId.length() <= 0 || formatId.length() <= 0)
                    return;

                if (AppSettings.getInstance().ads_send_location()) {
                    GeoLocation geoLocation = LocationUtils.getGeoLocation(context);
                    if (geoLocation != null) {
                        SmartAdServerAd.setLocation(new Location(geoLocation.getLatitude()+ "," + geoLocation.getLongitude()));
                        Diagnostics.d(TAG, GEOLOCATION +"=" + geoLocation);
                    }
                }

                if (mAdItem.isExpired()) {

                    // The one-argument encode uses the platform default charset; for example
                    // "sports news" becomes "sports+news".
                    String encodedKeywords = URLEncoder.encode(keywords);

                    // One SmartAdServerAd is made per banner view and reused for later refreshes.
                    if (mYOCAd == null) {
                        // Create an instance of SmartAdServerAd
                        mYOCAd = new SmartAdServerAd();
                        mYOCAd.setCreativeType(SmartAdServerAd.SmartAdServerAdType.BANNER.getValue());
                        mYOCAd.setTextColor(context.getResources().getColor(R.color.color_tab_text_focus));
                    }

                    // The context must be an Activity; any other context throws
                    // ClassCastException, which the catch below swallows.
                    mYOCAd.refresh(mYOCView,
                            (Activity) context,
                            siteId,
                            pageId,
                            formatId,
                            "S",
                            encodedKeywords,
                            null);
                    mAdItem.setAdRequested();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }
        }

        else if (mAdItem.isMicroAd()) {

            try {

                Context context = getContext();

                if (mMicroAdView == null || mMicroAdView != mAdItem.getAdView() ||
                        this != mMicroAdView.getParent()) {

                    removeAllViews();

                    mMicroAdView = (MicroAdLayout) mAdItem.getAdView();
                    if (mMicroAdView == null) {
                        mMicroAdView = new MicroAdLayout(context);
                        // init is given the current Activity both for a new view and for a
                        // reattached one.
                        mMicroAdView.init((Activity) context);
                    }
                    else {
                        ViewGroup prevParent = (ViewGroup) mMicroAdView.getParent();
                        if (prevParent != null)
                            prevParent.removeView(mMicroAdView);

                        mMicroAdView.init((Activity) context);
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    addView(mMicroAdView, layoutParams);

                    mAdItem.setAdView(mMicroAdView);
                    mAdItem.setListener(this);
                }

                mAdItem.getSiteId();

                // When the item is expired, reload fetches a new ad into the same layout.
                if (mAdItem.isExpired()) {
                    mMicroAdView.reload();
                    mAdItem.setAdRequested();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            }


        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //  Handle advertising cache
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdvertisingItemReady(final AdvertisingCache.AdvertisingItem adItem) {

        // The adItem argument is ignored; UpdateAd reads mAdItem when it runs, which may be a
        // newer item by then.
        mHandler.post(new UpdateAd());
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Ad click listener
    ///////////////////////////////////////////////////////////////////////////
    protected OnClickListener mOnClickAdImage = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // The press animation plays on the whole slot before the current item's ad is opened.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wave_scale));
            ContentUtils.showAd(getContext(), mAdItem);
        }

    };

    ///////////////////////////////////////////////////////////////////////////
    //  Close button listener
    ///////////////////////////////////////////////////////////////////////////
    protected OnClickListener mOnClickClose = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the view that matches the item's type is removed; views of other types stay
            // attached.
            if (mAdItem == null) {
                // no ad item, so no network view to remove
            }
            else if (mAdItem.isMppAd() && mImageView != null) {
                removeView(mImageView);
                mImageView = null;
            }
            else if (mAdItem.isAdMarvelAd() && mAdmarvelView != null) {
                removeView(mAdmarvelView);
                mAdmarvelView = null;
            }
            else if (mAdItem.isNexageAd() && mNexageView != null) {
                removeView(mNexageView);
                mNexageView = null;
            }
            else if (mAdItem.isXadAd() && mXadView != null) {
                removeView(mXadView);
                mXadView = null;
            }
            else if (mAdItem.isVdopiaAd() && mVdopiaView != null) {
                removeView(mVdopiaView);
                mVdopiaView = null;
            }
            else if (mAdItem.isYOCAd() && mYOCView != null) {
                removeView(mYOCView);
                mYOCView = null;
            }
            else if (mAdItem.isMicroAd() && mMicroAdView != null) {
                removeView(mMicroAdView);
                mMicroAdView = null;
            }

            if (mCloseButton != null) {
                mCloseButton.setVisibility(View.GONE);
            }

            // From here on createAdView(bookmarkId, keywords) returns at once.
            mOnCloseClicked = true;

        }

    };

    /**
     * Runs on the handler's thread after the item reports it is ready, and updates only the views
     * this slot still holds.
     */
    class UpdateAd implements Runnable {

        @Override
        public void run() {

            if (mAdItem != null) {

                View view = mAdItem.getAdView();
                // A Nexage view is shown only after its ad is ready.
                if (mAdItem.isNexageAd() && (view instanceof NexageAdView)) {
                    view.setVisibility(View.VISIBLE);
                }

                // mImageView exists only for image ads; a bitmap that is still null leaves it
                // hidden.
                if (mImageView != null) {
                    Bitmap adimage = mAdItem.getAdImageBitmap();
                    if (adimage != null) {
                        mImageView.setImageBitmap(adimage);
                        mImageView.setVisibility(VISIBLE);
                        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom));
                    }
                }

                // The close button fades in after each ready callback, even if it was hidden
                // before.
                if (mCloseButton != null) {
                    mCloseButton.startAnimation(
                            AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
                    mCloseButton.setVisibility(View.VISIBLE);
                }
            }

        }

    }

}
