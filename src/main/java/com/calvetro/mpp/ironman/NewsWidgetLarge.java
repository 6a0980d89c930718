/*
 * Builds the RemoteViews for the large news widget for one widget id, and clears shared state when
 * the last instance goes away. buildUpdate reads the widget's category id and paging position from
 * WidgetDataCache and gets an item through getNextItem. It shows soccer or football scores when
 * the parsed event has exactly two participants, and otherwise a news layout. It then wires each
 * tap target to a viewer activity or to an UpdateService action. Without an item it shows a
 * loading or empty layout when the category's bookmark is known, and a set-up layout when it is
 * not.
 */
package com.calvetro.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class NewsWidgetLarge extends NewsWidget {
	private static final String TAG = "NewsWidgetLarge";

	@Override
	public void onDisabled(Context context) {
        // Runs when the last large widget is removed: the service is stopped, its queue emptied
        // and this class's entries dropped from the widget cache.
        Diagnostics.w(TAG, "OnDisabled()");
		//stop service
		context.stopService(new Intent(context, UpdateService.class));
		// removeUpdate(String) ignores the name and clears the whole shared queue, so pending
		// requests for small widgets are dropped too.
		UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
		WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
	}
	
	/**
	 * Returns a non-null RemoteViews in every case, since each of the three branches below assigns
	 * a layout. direction and forceUpdate go to getNextItem; forceUpdate also swaps the refresh
	 * button for a stop icon.
	 */
	public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean forceUpdate) {
		Diagnostics.d(TAG,"Building update: " + appWidgetId);
		
		//initialize config path
		Configuration.setApplicationContext(context);
		Configuration.InitializeProperties();
		
		RemoteViews updateViews = null;
		
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		// If this id has no matching bookmark, bmark is null: with no item that selects the set-up
		// layout, and with an item the header label is left empty.
		String groupId = dCache.getCategoryId(appWidgetId);
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(groupId);

		Resources res = context.getResources();
		
		//Get pending intent configure
		Intent newIntent = new Intent( context, WidgetConfigureActivity.class);
		newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		newIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
		// The widget id is the request code, so each widget gets its own PendingIntent; extras
		// play no part in PendingIntent matching, and FLAG_UPDATE_CURRENT replaces them on each
		// build.
		PendingIntent pendingConfig = PendingIntent.getActivity(context, appWidgetId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		int position = dCache.getPosition(appWidgetId);
		Diagnostics.d(TAG,"Bookmark is at position: " + position + " direction:" + direction);
		BaseItem nItem = getNextItem(context, appWidgetId, groupId, position, direction, forceUpdate);
		
		if (nItem != null) {
			// Taken before dup resolution: the click intent below carries this id, not the id of
			// the item the dup resolves to.
			String originalItemId = nItem.getId();
			if (nItem.isDupItem()) {
				nItem = nItem.resolveDupItem();
			}
			
			// A sports layout is used only when the parsed event exists and has exactly two
			// participants; in any other case updateViews stays null and the news layout below
			// takes over.
			if(nItem.isSoccerContent()) {
				SoccerEvent soccerEvent = (SoccerEvent) nItem.getParsedContent();
				if(soccerEvent != null && soccerEvent.getParticipantCount() == 2) {
					updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
					updateViews = getSoccerViews(context, updateViews, nItem, appWidgetId);
				}
			} else if(nItem.isFootballContent()) {
				FootballEvent footballEvent = (FootballEvent) nItem.getParsedContent();
				if(footballEvent != null && footballEvent.getParticipantCount() == 2) {
					updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
					updateViews = getFootballViews(context, updateViews, nItem, appWidgetId);
				}
			}
			
			//default to news views if updateViews is null
			if(updateViews == null) {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);
				
				Enclosure thumbnail = null;
				// With image downloads turned off, thumbnail stays null and the feed or generic
				// placeholder drawable is shown.
				if(AppSettings.getInstance().getDownloadImages()) 
					thumbnail = nItem.getThumbnail();
				if (thumbnail != null) {
			        Bitmap bmp = thumbnail.getBitmap();
			        if(bmp != null) {
			        	updateViews.setImageViewBitmap(R.id.headline_image, bmp);
				        updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
			        } else {
			            // Bitmap not loaded yet: show the category's drawable for now and register
			            // a listener tied to this widget id for when the image is ready.
			            int resId = Utils.getDrawableResource(context, groupId, true);
			            updateViews.setImageViewResource(R.id.headline_image,  resId);
			            updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
						thumbnail.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
			        }
			        
				} else {
					
					if(nItem.isFeed()) {
						updateViews.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
					} else {
						updateViews.setImageViewResource(R.id.headline_image, R.drawable.thumb);
					}
					updateViews.setViewVisibility(R.id.headline_image, View.VISIBLE);
				}

				if(nItem.isUndated() == false) {
			        // set relative time since
			        long timeNow = new Date().getTime();
			        String formated_time = Utils.formatTimeSince(context, timeNow, nItem.getTimestampLong());
			        updateViews.setTextViewText(R.id.timestamp, formated_time);
				} else {
					//no time
			        updateViews.setTextViewText(R.id.timestamp, "");
				}
				
				//bold unless already read
				SpannableString title = new SpannableString(nItem.getTitle());
				// The span covers the whole title, from 0 to its length, so read items render in
				// normal weight and unread ones in bold.
				if(nItem.isStoryRead()) {
					title.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);	
				} else {
					title.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);	
				}
				updateViews.setTextViewText(R.id.headline_title, title);
				
				
				String storyTxt = nItem.getAbstractText();
				if (storyTxt != null && storyTxt.length() > 0) {
					// Turns each <br/> into a newline, then strips every other tag, matching
					// lazily up to the first '>'; for example "a<br/>b <i>c</i>" becomes "a" and
					// "b c" on two lines. Null or empty text passes through unchanged.
					storyTxt = storyTxt.replaceAll("\\<br/>", "\n").replaceAll("\\<.*?>", "");
				}
				updateViews.setTextViewText(R.id.story_summary, storyTxt);
			}
			
            Intent intent;
            // Photos open the image viewer and everything else the item viewer; this shares
            // request code appWidgetId with the config intent but names a different activity, so
            // the two remain separate PendingIntents.
            if (nItem.isPhoto()) {
            	intent = new Intent( context, ImageViewerActivity.class);
			} else {
				intent = new Intent( context, ItemViewerActivity.class);
			}
			
			intent.putExtra("restoreState",false);
			intent.putExtra("BOOKMARKID",groupId);
			intent.putExtra("STORY_ID",originalItemId);
			intent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
			Diagnostics.d(TAG,"UpdateIntent:" + originalItemId);
			PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.story_layout, pending);
			
			// At the boundary of the current category, the buttons are disabled
			int pos = dCache.getPosition(appWidgetId);
			// With 5 items the indices run 0 to 4: at pos 0 the left arrow is disabled, and at pos
			// 4 the right one is.
			if (pos > 0) {
				// At least one story previous, can page back left.
				Intent updateIntent = new Intent(UpdateService.ACTION_PREV);
				updateIntent.setClass(context, UpdateService.class);
				updateIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
				updateViews.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.left, R.drawable.widget_previous);				
			} else {
				// Disabled arrows still get a tap target, but ACTION_DISABLED makes onStart return
				// without queuing anything or starting the worker.
				Intent updateIntent = new Intent(UpdateService.ACTION_DISABLED);
				updateIntent.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);				
			}
			
			// count is the last valid index; an empty cache gives -1, so the right arrow is
			// disabled for any pos.
			int count = dCache.getCount(appWidgetId) - 1;
			if (pos < count) {
				// At least another story after current one. can page right.
				Intent updateIntent = new Intent(UpdateService.ACTION_NEXT);
				updateIntent.setClass(context, UpdateService.class);
				updateIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
				updateViews.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.right, R.drawable.widget_next);
			} else {
				Intent updateIntent = new Intent(UpdateService.ACTION_DISABLED);
				updateIntent.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
			}
			
			// During a forced update, refresh becomes a stop icon wired to ACTION_DISABLED, so
			// further refresh taps are ignored until the next build.
			if (forceUpdate) {				
				Intent updateIntent = new Intent(UpdateService.ACTION_DISABLED);
				updateIntent.setClass(context, UpdateService.class);
				updateViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);				
			} else {
				Intent updateIntent = new Intent(UpdateService.ACTION_REFRESH);
				updateIntent.setClass(context, UpdateService.class);
				updateIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
				updateViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
			}

			//set play/pause button
			Intent updateIntent = new Intent(UpdateService.ACTION_PLAY);
			updateIntent.setClass(context, UpdateService.class);
			updateIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
			// The icon shows the current play mode; a tap sends ACTION_PLAY, which toggles the
			// mode in the service and queues a rebuild that swaps the icon.
			updateViews.setImageViewResource(R.id.play, dCache.isPlayMode(appWidgetId) ? R.drawable.widget_pause : R.drawable.widget_play);
			updateViews.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			//update title
			updateViews.setTextViewText(R.id.category, (bmark != null) ? bmark.Label : "");
			
			//When title is pressed, go to widget config
			updateViews.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
		} else if (bmark != null) {
			int count = dCache.getCount(appWidgetId);
			boolean serverUpdating = dCache.getServerUpdating(appWidgetId);
			
			// No item available, show the loading / empty state
			updateViews = new RemoteViews( context.getPackageName(), R.layout.widget_loading_large);
			updateViews.setTextViewText(R.id.category, bmark.Label);
			
			// The empty message appears only when the cache holds no items and no server update is
			// running; count 0 while updating, or count 3 with no item returned, both show the
			// loading text.
			if (count == 0 && serverUpdating == false) {				
				if (bmark.isSportsScore()) {
					updateViews.setTextViewText( R.id.loading, res.getString(R.string.no_scores));
				} else {
					updateViews.setTextViewText( R.id.loading, res.getString(R.string.no_stories));
				}
			} else {
				// Loading initial stories
				updateViews.setTextViewText( R.id.loading, res.getString(R.string.loading_headlines));
			}
			Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + serverUpdating);
			
			updateViews.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
			
		} else {
			Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
			
			// No bookmark for this category: only the set-up layout is shown, and tapping it opens
			// the configuration activity.
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
			updateViews.setOnClickPendingIntent(R.id.widget_config, pendingConfig);
		}
		return updateViews;
	}

}
