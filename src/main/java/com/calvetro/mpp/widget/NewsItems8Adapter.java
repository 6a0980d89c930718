/*
 * Shows a bookmark's web page inside the item list. updateAvailableItems appends the bookmark
 * after the base items, and getView renders it as a WebView. It configures settings only on fresh
 * inflation, fills the url placeholders, and stores the link mode and page origin in fields. The
 * two web clients read those fields: one routes link clicks by mode and toggles the activity's
 * progress indicator, and the other grants geolocation only to the stored origin and lets the
 * database grow below 10 MiB. Non-bookmark items fall back to the base view.
 */
package com.calvetro.mpp.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.LocationUtils;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

import java.util.Locale;

/**
 * Shows the bookmark's "src" page in a web view. "${username}" and "${location}"
 * in the url are replaced with the current user and geolocation.
 */
public class NewsItems8Adapter extends BaseItemsAdapter {
	/**
	 * Link modes compared with the bookmark's link_open_with value; an unknown value acts as
	 * FRAME.
	 */
	private static final int MODAL = 0;
	private static final int BROWSER = 1;
	private static final int FRAME = 2;

	
	int mLinkHandlerType = MODAL;

	/**
	 * Origin of the page last loaded, or null after an empty url; geolocation requests are matched
	 * against it.
	 */
	private String mPageOrigin;
	
	private static String originOf(String url) {
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return null;
		}
		scheme = scheme.toLowerCase(Locale.US);
		String origin = scheme + "://" + host.toLowerCase(Locale.US);
		// getPort returns -1 when the url names no port.
		int port = uri.getPort();
		if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
			origin += ":" + port;
		}
		return origin;
	}
	
	public NewsItems8Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds ) {
		super.updateAvailableItems(bRefreshData, bInsertAds);
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		// Added after the base update, so the bookmark is the last item.
		mItems.add(bookmark);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		final Object item = getItem(position);
	
		View newView = null;
		if(item instanceof Bookmark){
			final WebView webview;
			// A reused view keeps the settings from its first inflation; only a new inflation
			// configures them.
			if (convertView != null && convertView.getId() == R.id.news_items_8_layout) {
				newView = convertView;
				webview = ((WebView) newView.findViewById(R.id.webview_instance));
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				newView = inflater.inflate(R.layout.news_items_8, null);
				
				webview = ((WebView) newView.findViewById(R.id.webview_instance));
				WebSettings settings = webview.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setPluginsEnabled(true);
				settings.setUseWideViewPort(true);
				settings.setSupportZoom(true);
				settings.setBuiltInZoomControls(true);
				settings.setGeolocationEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setAppCacheEnabled(true);
				settings.setDatabaseEnabled(true);
				settings.setNeedInitialFocus(false);
				webview.setVerticalScrollBarEnabled(false);
				
				
				String databasePath = context.getDir("database", Context.MODE_PRIVATE).getPath();
				settings.setDatabasePath(databasePath);
				String appCachePath = context.getDir("appcache", Context.MODE_PRIVATE).getAbsolutePath();
				settings.setAppCachePath(appCachePath);
				// App cache limit, in bytes.
				settings.setAppCacheMaxSize(4194304L);
			}

			Bookmark bookmark = (Bookmark) item;
			String url = bookmark.getProperty("src");
			
			AppSettings appSettings = AppSettings.getInstance();
			// String.replace swaps every occurrence of the literal placeholder.
			url = url.replace("${username}", appSettings.getUser());
			
			
			GeoLocation location = LocationUtils.getGeoLocation(context);
			if(location != null){
				url = url.replace("${location}", location.toString());
			}
			else {
				// Without a known location the placeholder is removed.
				url = url.replace("${location}", "");
			}
			
			mLinkHandlerType = bookmark.link_open_with();

			// An empty url loads a blank page and clears the origin, so no geolocation request can
			// match; no web clients are attached on this branch.
			if( url.length() == 0 ) {
				Diagnostics.e("BaseItemsAdapter", "bookmark.getProperty(src) == EMPTY");
				mPageOrigin = null;
				webview.loadUrl("about:blank");
			} else {
				((BaseActivity)parent.getContext()).showProgress();

				// The progress shown just above is hidden by this client's onPageFinished, and
				// fresh clients are attached on each render.
				webview.setWebViewClient(new MyWebViewClient());
				webview.setWebChromeClient(new MyWebChromeClient());

				// Stored before loading so prompts raised by this page are compared against it.
				mPageOrigin = originOf(url);
				webview.loadUrl(url);
				webview.requestFocus(View.FOCUS_DOWN);
			}
		}
		
		if (newView == null) {
			// Reached for items that are not bookmarks.
			newView = super.getView(position, convertView, parent);
		}

			
		return newView;
	}
	
		// Grants geolocation requests from the bookmark page's origin and raises the database quota up to a limit.
		class MyWebChromeClient extends WebChromeClient {
			
	
			/**
			 * Only an exact origin match is granted. The false third argument keeps the answer
			 * from being remembered, so each later prompt is checked again.
			 */
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				String pageOrigin = mPageOrigin;
				boolean allow = pageOrigin != null && pageOrigin.equals(originOf(origin));
				callback.invoke(origin, allow, false);
			}
		
			
			@Override
		    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                if (Diagnostics.getInstance().isEnabled(4)) {
                    Diagnostics.d("BaseItemsAdapter", "onExceededDatabaseQuota");
                }
                // A request under 10 MiB gets its estimated size as the new quota; a larger one is
                // only logged.
                if (estimatedSize < 10*1024*1024) {
                    if (Diagnostics.getInstance().isEnabled(4)) {
                        Diagnostics.d("BaseItemsAdapter", "MyWebChromeClient - update quota to estimatedSize="+estimatedSize);
                    }
                    quotaUpdater.updateQuota(estimatedSize);
                } else {
                    Diagnostics.w("BaseItemsAdapter", "MyWebChromeClient - quota exceeded");
                }
            }
		 
		}
		
		class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean bReturnValue = false;

				Context context = view.getContext();

				// MODAL: web pages open in the in-app web activity, other links externally.
				// BROWSER: all links open externally. FRAME: links load in place.
				switch(mLinkHandlerType) {
					case MODAL:
						// Web links open GenericActivity with the Web controller and the url as
						// extras. Other schemes go to ACTION_VIEW, and a missing handler is only
						// logged. Returning true stops the WebView from loading the url itself.
						if( url.startsWith("http://") || url.startsWith("https://") ) {
			            	Intent intent = new Intent(context, GenericActivity.class);
						       	intent.putExtra("ACTIVITYCONTROLLER","com.calvetro.mpp.controller.activity.Web");
						       	intent.putExtra("LAYOUT_ID", R.layout.webview_activity);
						       	intent.putExtra("USENAVBAR", true);
						       	intent.putExtra("WebViewUrl", url);
						        context.startActivity(intent);
			            	bReturnValue = true;
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
		                    intent.setData(Uri.parse(url));
		                    try {
		                    	context.startActivity(intent);
		                    } catch (ActivityNotFoundException e) {
		                    	Diagnostics.w("NewsItems8Adapter", "no activity to open link");
		                    }
		                    bReturnValue = true;
						}
						break;
					// Every link goes to ACTION_VIEW, with the same logging when no activity can
					// open it.
					case BROWSER:
						Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(url));
	                    try {
	                    	context.startActivity(intent);
	                    } catch (ActivityNotFoundException e) {
	                    	Diagnostics.w("NewsItems8Adapter", "no activity to open link");
	                    }
	                    bReturnValue = true;

						break;
					// Returning false lets the WebView load the link in place.
					case FRAME:
					default:
						break;
				}

				return bReturnValue;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The context must be a BaseActivity; progress shows on each page start and hides
				// on each finish.
				super.onPageFinished(view, url);
				((BaseActivity)view.getContext()).hideProgress();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				((BaseActivity)view.getContext()).showProgress();
			}
		}
}
