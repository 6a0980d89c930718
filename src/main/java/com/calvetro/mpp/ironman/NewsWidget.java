/*
 * Runs a home-screen widget that shows one item from a chosen bookmark category at a time,
 * stepping through the category's items and wrapping at either end. Each item is drawn as a news
 * headline, or as a soccer or football scoreboard when the item parses to a two-team event. When
 * the widget is first enabled and no user is stored, it may start a chain of background server
 * calls. MyHandler drives that chain by call id: the new-user call, then the RSS call, then the
 * catalog call when the catalog has expired. onUpdate moves widgets from the old preference
 * format, queues the widget ids with UpdateService and starts that service. The static buildUpdate
 * builds the views for one widget id through getNextItem, and both read and write per-widget state
 * (category, position, item count, updating flag) in WidgetDataCache.
 */
package com.calvetro.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballTeam;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerTeam;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppNewUser;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.BaseItemsAdapter;

import java.util.ArrayList;
import java.util.Date;

public class NewsWidget extends AppWidgetProvider {
	/**
	 * Receives completion callbacks from the server objects it is passed to, and starts the next
	 * call of the chain from inside those callbacks. Only onFinishedProgress does any work; the
	 * other callbacks are empty.
	 */
	private class MyHandler extends Handler implements ISupportProgress {
		@Override
		public void onFinishedProgress(MppServerBase server, int completionCode) {
			int id = server.getCallId();
			// Routing is by call id: 305 is handled as the new-user completion, 300 as the RSS
			// completion and 304 as the catalog completion. Any other id falls through and nothing
			// happens.
			switch (id) {
				case 305:
					Diagnostics.i(TAG, "MppNewUser complete");
					// The feed download starts only after the new user call has set a user; an
					// error or an empty user stops the chain here.
					if (!server.isResponeError() && !AppSettings.getInstance().getUser().equals("")) {
						// Passing mHandler back in makes the RSS completion arrive in this same
						// switch as case 300, which keeps the chain going. The call runs on its
						// own thread, so the callback returns at once.
						MppRSS rss = new MppRSS(mHandler, true);
						rss.setRetryCount(3);
						rss.setConnectTimeout(5000);
						new Thread(rss).start();
					} else
						Diagnostics.e(TAG, "No user defined");
					break;

				case 300:
					Diagnostics.i(TAG, "MppRSS complete");
					// The catalog call is made only when AppSettings reports the catalog as
					// expired. It is posted as mUpdateCatalog so its thread is started from the
					// handler's looper and not from the callback.
					if (AppSettings.getInstance().isCatalogExpired())
						mHandler.post(mUpdateCatalog);
					break;

				// End of the chain; only the completion is logged.
				case 304:
					Diagnostics.i(TAG, "MppCatalog complete");
					break;
			}
		}

		@Override
		public void onStartProgress(MppServerBase server) { }
		@Override
		public void onCommandCompleted(ISupportSupercall command) { }
		@Override
		public void onCommandError(ISupportSupercall command) { }
		@Override
		public void onAccountError(MppServerBase server) { }
	};
	/**
	 * Stays null until onEnabled creates it. createAccount and mUpdateCatalog both hand it to
	 * server calls, so they depend on onEnabled having set it first.
	 */
	private MyHandler mHandler = null;
	/**
	 * Starts the catalog call with the same retry count (3) and connect timeout (5000 ms) as the
	 * other calls, and reports its completion to mHandler as call 304.
	 */
	private final Runnable mUpdateCatalog = new Runnable() {
		@Override
        public void run() {
			Diagnostics.i(TAG, "mUpdateCatalog.run()");
			MppCatalog catalog = new MppCatalog(mHandler, true);
			catalog.setRetryCount(3);
			catalog.setConnectTimeout(5000);
			new Thread(catalog).start();
		}
	};
	
	/**
	 * Resets local state before registering a new user: it clears the SD card cache, replaces all
	 * bookmarks with the single "All Bookmarks" group (id G000), and empties the root token. Only
	 * after that does it start the new-user call, so the chain begins from an empty state.
	 */
	private void createAccount() {
		Diagnostics.i(TAG, "createAccount");
		CacheFileTool.clearSDcard();
        		
		ItemsDataCache.getInstance();
		GroupDataCache bCache = GroupDataCache.getInstance();
		bCache.clearBookmarks();

		// After clearBookmarks this default group is the only bookmark left, so at least one
		// category exists for widgets to be configured with.
		Bookmark bmark = new Bookmark();
		bmark.Label = "All Bookmarks";
		bmark.Id = "G000";
		bCache.addBookmark(bmark);

		AppSettings.getInstance().setRootToken("");
		
		MppNewUser muser = new MppNewUser(mHandler, false, false);
		muser.setConnectTimeout(5000);
		muser.setRetryCount(3);
		new Thread(muser).start();
	}
	
	@Override
	public void onEnabled(Context context) {
		Diagnostics.d(TAG, "OnEnabled()");
		super.onEnabled(context);
		// The application context has to be set and the properties loaded before any Configuration
		// query below is made.
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();

		if (AppSettings.getInstance().getUser().equals("")) {
			if (mHandler == null)
				mHandler = new MyHandler();

			// Each of these three gates returns without creating an account: terms not yet
			// accepted, user registration enabled, or editions supported but none chosen.
			// createAccount runs only when all three pass.
			if (Configuration.termsConditionsLaunchEnabled()) {
				if (AppSettings.getInstance().getTermsConditionsAccepted() == false) {
					return;
				}
			}

			if (Configuration.userRegistrationEnabled()) {
				return;
			}

			if (Configuration.supportsEditions()) {
				if (Configuration.isEditionSet() == false) {
					return;
				}
			}

			createAccount();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Configuration.setApplicationContext(context);

		for (int appWidgetId : appWidgetIds) {
			if (WidgetDataCache.getInstance().isConfigured(appWidgetId)) {
				Diagnostics.d(TAG, "onUpdate appWidgetId: " + appWidgetId);
			} else {
				boolean success = readPreviousVersionPrefs(context, appWidgetId);
				if (success) {
					Diagnostics.w(TAG, "onUpdate previousversion widget, appWidgetId: " + appWidgetId);
				} else {
					Diagnostics.w(TAG, "onUpdate Unconfigured widget, appWidgetId: " + appWidgetId);
				}
			}
		}
		// Queue all of this provider's widgets for update
		UpdateService.requestUpdate(appWidgetIds);
		// Launch the UpdateService to update all of the widgets in
		// the appWidgetIds array
		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Looks in the "widgets" preferences (mode 0, private) for keys prefixed with the widget id.
	 * For id 42 the keys are "42_widget_configured" and "42_widget_catid". Returns false and
	 * changes nothing when the configured flag is missing or false.
	 */
	private boolean readPreviousVersionPrefs(Context context,int appWidgetId) {
		boolean success = false;
		String PREFS_NAME = "widgets";
	    SharedPreferences mPrefs;
	    mPrefs = context.getSharedPreferences(PREFS_NAME, 0);

		// read our saved previous version saved preferences
		String namekey = String.valueOf(appWidgetId) + "_widget_configured";
		boolean previously_configured = mPrefs.getBoolean(namekey, false);
		if (previously_configured) {
			Diagnostics.d(TAG, "Found old format widget: " + appWidgetId);
			WidgetDataCache dCache = WidgetDataCache.getInstance();
			WidgetDataCache.WidgetData wData = dCache.getWidgetData(appWidgetId);

			namekey = String.valueOf(appWidgetId) + "_widget_catid";
			// A missing category id is stored as an empty string. With an empty id, getNextItem
			// returns null and buildUpdate shows the initial layout.
			String catId = mPrefs.getString(namekey, "");
			wData.catId = catId;
			wData.position = 0; // previous saved position is not read
			wData.isConfigured = true;
			wData.isPlayMode = true;
			wData.className = NewsWidget.class.getName();

			// The old keys are removed and committed synchronously, so a later call for the same
			// id finds no flag and returns false instead of migrating the widget again.
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.remove(String.valueOf(appWidgetId) + "_widget_configured");
			ed.remove(String.valueOf(appWidgetId) + "_widget_catid");
			ed.remove(String.valueOf(appWidgetId) + "_widget_position");
			ed.commit();

			dCache.setWidgetData(appWidgetId, wData);
			Diagnostics.i(TAG, "Successfully converted old vesion to new: "	+ appWidgetId + " catId: " + wData.catId);
			success = true;
		}
		return success;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Configuration.setApplicationContext(context);
		Diagnostics.w(TAG, "OnDeleted()");
		// Let the UpdateService Cancel any pending alarms
		UpdateService.removeUpdate(appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			// Delete the Category & Position data from storage
			Diagnostics.d(TAG, "Deleting appWidgetId=" + appWidgetId);
			WidgetDataCache dCache = WidgetDataCache.getInstance();
			dCache.removeConfig(appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Diagnostics.w(TAG, "OnDisabled()");
		context.stopService(new Intent(context, UpdateService.class));
		UpdateService.removeUpdate(NewsWidget.class.getName());
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		dCache.removeAllWidgets(NewsWidget.class.getName());
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Diagnostics.d(TAG, "OnReceive()-" + action);

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appId != 0) {
				onDeleted(context, new int[] { appId });
			}
		} else
			super.onReceive(context, intent);
	}

	/**
	 * Looks up the widget's category and bookmark, then asks getNextItem for the item at the
	 * stored position plus direction; that call also saves the new position. direction -1, 0 or +1
	 * moves back, redraws, or moves forward, and refresh asks for new content in the background.
	 * Returns one of four layouts: sport, news, loading, or initial when the category has no
	 * bookmark.
	 */
	public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean refresh) {
		Diagnostics.d(TAG, "Building update: " + appWidgetId);
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();

		RemoteViews dvs;

		// Get the Category & Position from storage
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		String catId = dCache.getCategoryId(appWidgetId);
		GroupDataCache gcache = GroupDataCache.getInstance();
		Bookmark bmark = gcache.getBookmarkById(catId);
		Resources res = context.getResources();

		dvs = null;

		// Build a Pending Intent to launch the Configuration Activity
		Intent cfgIntent = new Intent(context, WidgetConfigureActivity.class);
		cfgIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		cfgIntent.putExtra("widgetId", appWidgetId);
		// Using the widget id as the request code gives each widget its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of keeping stale
		// ones.
		PendingIntent cfgPending = PendingIntent.getActivity(context, appWidgetId, cfgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the News Item that is next in the Category after
		// the current position
		int position = dCache.getPosition(appWidgetId);
		Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);

		// Get the next story, refreshing the content if requested
		BaseItem nItem = getNextItem(context, appWidgetId, catId, position, direction, refresh);

		if (nItem != null) {
			// The id is saved before any duplicate is resolved, so the launch intent carries the
			// id as it is listed in the category, not the resolved item's id.
			String savedItemId = nItem.getId();
			if (nItem.isDupItem())
				nItem = nItem.resolveDupItem();
			
			if (nItem.isSoccerContent()) {
				SoccerEvent event = (SoccerEvent) nItem.getParsedContent();			
				// Exactly two participants are required because getSoccerViews reads positions 0
				// and 1. When this fails, dvs stays null and the item falls through to the news
				// layout.
				if (event != null && event.getParticipantCount() == 2) {
					dvs = new RemoteViews(context.getPackageName(), R.layout.widget_soccer);
					dvs = getSoccerViews(context, dvs, nItem, appWidgetId);
				}
			}
			else if (nItem.isFootballContent()) {
				FootballEvent event = (FootballEvent) nItem.getParsedContent();			
				if (event != null && event.getParticipantCount() == 2) {
					dvs = new RemoteViews(context.getPackageName(), R.layout.widget_football);
					dvs = getFootballViews(context, dvs, nItem, appWidgetId);
				}
			}

			// Also reached by sport items whose parsed event is null or does not have two teams.
			if (dvs == null) {
				dvs = new RemoteViews(context.getPackageName(), R.layout.widget_news);
				
				Enclosure eThumb = null;
				// Thumbnails are used only when image downloads are enabled; without a thumbnail,
				// feeds get the RSS drawable and other items the generic one.
				if (AppSettings.getInstance().getDownloadImages())
					eThumb = nItem.getThumbnail();
	
				if (eThumb != null) {
					Bitmap bmp = eThumb.getBitmap();
					// Set the Headline Image
					if (bmp != null)
						dvs.setImageViewBitmap(R.id.headline_image, bmp);
					else {
						int ii = Utils.getDrawableResource(context, catId, true);
						dvs.setImageViewResource(R.id.headline_image, ii);
						eThumb.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
					}
				} else {
					if (nItem.isFeed()) // No Thumbnail for These Rss Feed
						dvs.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
					else
						dvs.setImageViewResource(R.id.headline_image, R.drawable.thumb);
				}
	
				if (!nItem.isUndated()) {
					// Elapsed time is measured from the current clock to the item's timestamp;
					// undated items get an empty string so no old text stays on screen.
					long currentTime = new Date().getTime();
					String str = Utils.formatTimeSince(context, currentTime,nItem.getTimestampLong());
					dvs.setTextViewText(R.id.timestamp, str);
				} else
					dvs.setTextViewText(R.id.timestamp, "");
	
				SpannableString title = new SpannableString(nItem.getTitle());
				// The span covers the whole title, so read stories appear in normal weight and
				// unread ones in bold.
				if (nItem.isStoryRead())
					title.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
				else
					title.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);

				dvs.setTextViewText(R.id.headline_title, title);
			}
			
			// Create an Intent to launch the Activity in the App when clicked
			Intent newsIntent = null;
			// Photo items open the image viewer and all other items open the item viewer. The
			// component differs, so this PendingIntent stays distinct from cfgPending even though
			// both use the widget id as request code.
			if (nItem.isPhoto())
				newsIntent = new Intent(context, ImageViewerActivity.class);
			else
				newsIntent = new Intent(context, ItemViewerActivity.class);
			newsIntent.putExtra("restoreState", false);
			newsIntent.putExtra("BOOKMARKID", catId); 
			newsIntent.putExtra("STORY_ID", savedItemId);
			newsIntent.putExtra("widgetId", appWidgetId);
			Diagnostics.d(TAG, "UpdateIntent:" + savedItemId);
			PendingIntent pending = PendingIntent.getActivity(context, appWidgetId,	newsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Attach Pending Intent to Layout to be set on widget
			dvs.setOnClickPendingIntent(R.id.story_layout, pending);

			// Set the Category Text
			if (bmark != null)
				dvs.setTextViewText(R.id.category, bmark.Label);
			else
				dvs.setTextViewText(R.id.category, "");

			// On every item layout, tapping the title area opens the configuration activity, while
			// tapping the story area opens the item.
			dvs.setOnClickPendingIntent(R.id.title_layout, cfgPending);
		} 
		else {
			// this became NO STORIES or LOADING HEADLINES
			if (bmark != null) {
				// Count and updating flag are the values getNextItem stored. When getNextItem
				// returned early, before storing them, the values left by an earlier build are
				// used.
				int count = dCache.getCount(appWidgetId);
				boolean isUpdating = dCache.getServerUpdating(appWidgetId);

				dvs = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
				// Set the Category Text
				dvs.setTextViewText(R.id.category, bmark.Label);

				// Example: count 0 with no refresh running shows "no stories", or "no scores" for
				// sports bookmarks. Count 0 while a refresh runs shows "loading headlines".
				if (count == 0 && !isUpdating) {
					if (bmark.isSportsScore())
						dvs.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
					else
						dvs.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
				} else {
					dvs.setTextViewText(R.id.loading,res.getString(R.string.loading_headlines));
				}
				Diagnostics.w(TAG,"buildUpdate couldn't find data - count: " + count+ " server updating? " + isUpdating);
				dvs.setOnClickPendingIntent(R.id.title_layout, cfgPending);
			} else {
				Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
				// Without a bookmark the category is unknown, so the initial layout offers only
				// the configuration tap.
				dvs = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
				dvs.setOnClickPendingIntent(R.id.widget_config, cfgPending);
			}
		}
		return dvs;
	}

	/**
	 * Joins the home and away values in score and shootout strings.
	 */
	private static final String SEPARATOR = " - ";
	/**
	 * Expects the item's parsed content to be a SoccerEvent with a team at positions 0 and 1.
	 * Position 0 fills the home views and position 1 the away views. Returns the same RemoteViews
	 * it was given.
	 */
	public static RemoteViews getSoccerViews(Context context, RemoteViews dvs, BaseItem nItem, int appWidgetId) {
		SoccerEvent event = (SoccerEvent) nItem.getParsedContent();
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);
		Resources res = context.getResources();
		String time = null;
		String shootout = "";
		
		// A loaded logo is shown; one still loading is hidden behind a one-pixel drawable until
		// its listener fires. A team with no logo is hidden. If the team has a logo but no
		// enclosure, the logo view is left as the layout has it.
		if (hTeam.hasParticipantLogo()) {
			Enclosure eLogo = hTeam.getParticipantLogoEnclosure();
			if (eLogo != null) {
				int dim = (Utils.getPixels(context, 30));
				eLogo.setImageSize(dim, dim);
				Bitmap bmp = eLogo.getBitmap();
				if (bmp != null) {
					dvs.setImageViewBitmap(R.id.home_logo, bmp);
					dvs.setViewVisibility(R.id.home_logo, View.VISIBLE);
				} else {
					dvs.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
					dvs.setViewVisibility(R.id.home_logo, View.INVISIBLE);
					eLogo.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
				}
			}
		} else {
			dvs.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
			dvs.setViewVisibility(R.id.home_logo, View.INVISIBLE);
		}

		if (aTeam.hasParticipantLogo()) {
			Enclosure eLogo = aTeam.getParticipantLogoEnclosure();
			if (eLogo != null) {
				int dim = (Utils.getPixels(context, 30));
				eLogo.setImageSize(dim, dim);
				Bitmap bmp = eLogo.getBitmap();
				if (bmp != null) {
					dvs.setImageViewBitmap(R.id.away_logo, bmp);
					dvs.setViewVisibility(R.id.away_logo, View.VISIBLE);
				} else {
					dvs.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
					dvs.setViewVisibility(R.id.away_logo, View.INVISIBLE);
					eLogo.setImageReadyListener(new WidgetImageListener(context, appWidgetId),null);
				}
			}
		} else {
			dvs.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
			dvs.setViewVisibility(R.id.away_logo, View.INVISIBLE);
		}

		dvs.setTextViewText(R.id.home_team, hTeam.getFullName());
		dvs.setTextViewText(R.id.away_team, aTeam.getFullName());
		
		// The round is shown when the group string is empty. The group itself must be non-null for
		// the length check.
		String group = event.getGroup();
		if (group.length() == 0)
			group = event.getRound();
		dvs.setTextViewText(R.id.group, group);
		dvs.setTextViewText(R.id.date, event.getFormatedEventDateShort());
		dvs.setTextViewText(R.id.site, event.getSiteName());
		
		// 14 is the default size of the time text. Statuses that show a word instead of a score
		// drop it to 12.
		float textSize = 14f;
		int hTeamPSO = hTeam.getShotsShootoutScoredInt();
		int aTeamPSO = aTeam.getShotsShootoutScoredInt();
		// Example: shootout scores 4 and 3 give "\n(4 - 3)". Only statuses 3 and 9 append it, so a
		// 1–1 match shows "1 - 1" and then "(4 - 3)" on a second line.
		if (hTeamPSO > 0 || aTeamPSO > 0) {
			shootout = "\n(" + hTeamPSO + SEPARATOR + aTeamPSO + ")";
		}
		
		String matchInfo = null;
		// Status 1 shows the start time, 2 shows minutes elapsed and the score, 3 and 9 show the
		// final score, and 8 shows halftime with the score. Status 7 shows delayed, 4 postponed,
		// and 6 and 10 canceled. For any other status both texts stay null when set.
		switch (event.getEventStatus()) {
		case 1:
			textSize = 12f;
			matchInfo = res.getString(R.string.soccer_prematch);
			time = event.getStartTime();
			break;
		case 2:
			matchInfo = event.getMinutesElapsed();
			time = hTeam.getScore() + SEPARATOR + aTeam.getScore();
			break;
		case 3:
			time = hTeam.getScore() + SEPARATOR + aTeam.getScore();
			if (shootout.length() > 0)
				time += shootout;
			matchInfo = res.getString(R.string.soccer_played);
			break;
		case 8:
			matchInfo = res.getString(R.string.halftime);
			time = hTeam.getScore() + SEPARATOR + aTeam.getScore();
			break;
		case 7:
			textSize = 12f;
			matchInfo = res.getString(R.string.soccer_delayed);
			time = res.getString(R.string.soccer_delayed);
			break;
		case 4:
			textSize = 12f;
			matchInfo = res.getString(R.string.soccer_posponed);
			time = res.getString(R.string.soccer_posponed);
			break;
		case 6:
			textSize = 12f;
			matchInfo = res.getString(R.string.soccer_canceled);
			time = res.getString(R.string.soccer_canceled);
			break;
		case 10:
			textSize = 12f;
			matchInfo = res.getString(R.string.soccer_canceled);
			time = res.getString(R.string.soccer_canceled);
			break;
		case 9:
			time = hTeam.getScore() + SEPARATOR + aTeam.getScore();
			if (shootout.length() > 0)
				time += shootout;
			matchInfo = res.getString(R.string.penalty_shootout);
			break;
		default:
			break;
		}
		dvs.setTextViewText(R.id.match_info, matchInfo);
		dvs.setTextViewText(R.id.time, time);
		// setFloat calls TextView.setTextSize(float) on the remote view, so the value is in scaled
		// pixels.
		dvs.setFloat(R.id.time, "setTextSize", textSize);		
		return dvs;
	}
	
	/**
	 * Works like getSoccerViews for a FootballEvent with teams at positions 0 and 1. When a team
	 * has no logo, the view is only hidden and its image is not reset.
	 */
	public static RemoteViews getFootballViews(Context context, RemoteViews dvs, BaseItem nItem, int appWidgetId) {
		FootballEvent event = (FootballEvent) nItem.getParsedContent();
		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);
		Resources res = context.getResources();
		
		if (hTeam.hasParticipantLogo()) {
			Enclosure eLogo = hTeam.getParticipantLogoEnclosure();
			if (eLogo != null) {
				int dim = (Utils.getPixels(context, 30));
				eLogo.setImageSize(dim, dim);
				Bitmap bmp = eLogo.getBitmap();
				if (bmp != null) {
					dvs.setImageViewBitmap(R.id.home_logo, bmp);
					dvs.setViewVisibility(R.id.home_logo, View.VISIBLE);
				} else {
					dvs.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
					dvs.setViewVisibility(R.id.home_logo, View.INVISIBLE);
					eLogo.setImageReadyListener(new WidgetImageListener(context, appWidgetId),null);
				}
			}
		} else {
			dvs.setViewVisibility(R.id.home_logo, View.INVISIBLE);
		}

		if (aTeam.hasParticipantLogo()) {
			Enclosure eLogo = aTeam.getParticipantLogoEnclosure();
			if (eLogo != null) {
				int dim = (Utils.getPixels(context, 30));
				eLogo.setImageSize(dim, dim);
				Bitmap bmp = eLogo.getBitmap();
				if (bmp != null) {
					dvs.setImageViewBitmap(R.id.away_logo, bmp);
					dvs.setViewVisibility(R.id.away_logo, View.VISIBLE);
				} else {
					dvs.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
					dvs.setViewVisibility(R.id.away_logo, View.INVISIBLE);
					eLogo.setImageReadyListener(new WidgetImageListener(context, appWidgetId),null);
				}
			}
		} else {
			dvs.setViewVisibility(R.id.away_logo, View.INVISIBLE);
		}

		dvs.setTextViewText(R.id.tv_channel, event.getTVChannel());
		dvs.setTextViewText(R.id.home_team, hTeam.getFullName());
		dvs.setTextViewText(R.id.away_team, aTeam.getFullName());

		// Scores are written only for live (2), halftime (8) and final (3) games. For other
		// statuses the score views keep whatever the layout already holds.
		boolean showScore = false;
		String time = "";
		switch (event.getEventStatus()) {
		case 1:
			time = event.getStartTime();
			break;
		case 2:
			// For live games the text is the short period name followed by the time remaining.
			time = Utils.formatPeriodShort(context, event.getPeriod(), event
					.getEventStyle())
					+ " " + event.getTimeRemaining();
			showScore = true;
			break;
		case 4:
			time = res.getString(R.string.sports_posponed);
			break;
		case 6:
			time = res.getString(R.string.sports_canceled);
			break;
		case 8:
			time = res.getString(R.string.halftime);
			showScore = true;
			break;
		case 3:
			showScore = true;
			time = res.getString(R.string.sports_final);
			// Regulation is 4 sub-scores, or 2 when the event style is 1. Example: style 0 with 5
			// home sub-scores appends "/" and the OT string. Only that append depends on the
			// check; the winner marks below are reset and set for every final game.
			int regulation = 4;
			if (event.getEventStyle() == 1)
				regulation = 2;
			if (hTeam.getSubScoreCount() > regulation
					|| aTeam.getSubScoreCount() > regulation)
				time += "/" + context.getString(R.string.sports_ot);
				dvs.setViewVisibility(R.id.home_winner, View.INVISIBLE);
				dvs.setViewVisibility(R.id.away_winner, View.INVISIBLE);
				if (hTeam.getEventOutcome() == 1)
					dvs.setViewVisibility(R.id.home_winner, View.VISIBLE);
				else if (aTeam.getEventOutcome() == 1)
					dvs.setViewVisibility(R.id.away_winner, View.VISIBLE);
			break;
		case 7:
			time = res.getString(R.string.sports_delayed);
			break;
		case 5:
			time = res.getString(R.string.sports_rescheduled);
			break;
		default:
			break;
		}

		if (showScore == true) {
			dvs.setTextViewText(R.id.home_score, hTeam.getScore());
			dvs.setTextViewText(R.id.away_score, aTeam.getScore());
		}
		dvs.setTextViewText(R.id.time, time);
		return dvs;
	}

	/**
	 * Returns null when the category id is null or empty, no adapter is made, or the adapter has
	 * no cache. The first two cases also skip the count and position updates. A refresh, when
	 * requested or when the cache is stale, runs on a separate thread, and the item is still
	 * picked from the data already loaded.
	 */
	public static BaseItem getNextItem(Context context, int appWidgetId, String catId, int position, int direction, boolean needContent) {
		BaseItem nItem = null;

		if (catId != null && catId.length() > 0) {
			BaseItemsAdapter items = BaseItemsAdapter.createItemsAdapter(null, catId);
			if (items != null) {
				items.updateAvailableItems(false, false);
				boolean bUpdating = false;
				BookmarkItem bItem = items.getItemsCache();
				if (bItem != null) {
					boolean isStale = bItem.isStale();
					Diagnostics.w(TAG, "bItem is stale: " + isStale + " refresh: " + needContent);
					if (needContent || isStale) {
						bUpdating = true;
						Thread t = new Thread(new WidgetUpdateContent(context,appWidgetId, catId));
						t.start();
					}
				} else
					return null;

				// Items come from the buckets when there are any, otherwise from the flat list.
				// Only BaseItem objects are kept, so count always equals mItems.size().
				ArrayList<BaseItem> mItems = new ArrayList<BaseItem>();
				int nBuckets = items.getBucketCount();
				int count = 0;
				if (nBuckets > 0) {
					for (int iBucket = 0; iBucket < nBuckets; iBucket++) {
						int numInBucket = items.getBucketItemsCount(iBucket);
						for (int i = 0; i < numInBucket; i++) {
							Object obj = items.getBucketItem(iBucket, i);
							if (obj instanceof BaseItem) {
								mItems.add((BaseItem) obj);
								++count;
							}
						}
					}
				} else {
					int nItems = items.getCount();
					for (int i = 0; i < nItems; i++) {
						Object obj = items.getItem(i);
						if (obj instanceof BaseItem) {
							mItems.add((BaseItem) obj);
							++count;
						}
					}
				}

				WidgetDataCache dCache = WidgetDataCache.getInstance();
				dCache.setCount(appWidgetId, count);
				// Stored even when count is 0, so buildUpdate can choose between "no stories" and
				// "loading".
				dCache.setServerUpdating(appWidgetId, bUpdating);

				// Overshoot is reset, not taken modulo the count. Example with count 5: position 4
				// plus 1 gives 0, and 0 minus 1 gives 4. A position left at 7 after the list
				// shrinks, with direction 0, becomes 0.
				if (count > 0) {
					// Add the direction to the current position to get
					// the next item's position
					position += direction;

					if (position >= count)
						position = 0; // wrap around forwards
					else if (position < 0)
						position = count - 1; // wrap around reverse

					Diagnostics.d(TAG, "getNextItem:position{ " + position + " } size { " + count + " }");
					// The wrapped position is saved, so the next call steps from this item.
					WidgetDataCache.getInstance().setPosition(appWidgetId, position);

					nItem = mItems.get(position);
				}
			}
		}
		return nItem;
	}

	/**
	 * Log tag for every Diagnostics call here; it is static, so the static methods can use it too.
	 */
	private static final String TAG = "NewsWidget";
}
