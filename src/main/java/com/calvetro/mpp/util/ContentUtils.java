/*
 * Static helpers that start other screens and apps through intents, run one shared audio player,
 * and switch an item's saved state. The launchers cover ads, video, item detail, the image viewer,
 * the browser, the dialer and maps; each adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity, because starting an activity from any other context needs a new task. Audio goes
 * through one lazily created MediaPlayer, and mAudioFile records which URL is loaded, so repeated
 * calls with the same URL resume instead of reloading. SaveStory adds a clone of an item to the
 * saved bookmark or removes it, then persists it and updates the group and item caches.
 */
package com.calvetro.mpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.BaseItemsAdapter;

import java.io.IOException;
import java.net.URLEncoder;

public class ContentUtils
{
	/**
	 * MediaListener is an inner (non-static) class, so creating it needs this enclosing instance.
	 */
	private static ContentUtils mInstance = new ContentUtils();
	
	private static final String TAG = "ContentUtils";
	private static final String HTTP = "http://";
	private static final String WAP = "wap://";

	private static MediaPlayer mPlayer = null;
	/**
	 * URL currently loaded into mPlayer; an empty string means nothing is loaded, so the next
	 * playAudio loads its URL from scratch.
	 */
	private static String mAudioFile= "";
	class MediaListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
	{

		public void onPrepared(MediaPlayer mp)
		{
			Diagnostics.d(TAG, "MediaListener.onPrepared");
			mp.start();
		}

		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Diagnostics.d(TAG, "MediaListener.onError - what=" + what);
			Toast.makeText(Configuration.getApplicationContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			// Clearing the loaded URL makes the next playAudio reload the source instead of
			// calling start on a failed player.
			mAudioFile = "";
			// Returning false tells MediaPlayer the error was not handled, so it then calls the
			// completion listener set in playAudio.
			return false;
		}
	}
	
	private static MediaListener mMediaListener = null;

	public static void showAd(Context context, AdvertisingCache.AdvertisingItem adItem)
	{
		// An empty click URL makes this a no-op, and no click is reported.
		if (adItem.AdImageClickUrl.length() != 0)
		{
			adItem.reportClick();
			String url = adItem.AdImageClickUrl.replace(WAP, HTTP);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (!(context instanceof Activity))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		}
	}
	
	public static void playVideo(Context context, BaseItem theItem, String mediaUrl)
	{
		// A null URL launches nothing.
		if(mediaUrl != null)
		{
			Intent i = new Intent();
			// A custom action, so it starts whichever activity declares it; the receiver gets the
			// bookmark id and the media URL as extras.
			i.setAction("com.calvetro.mpp.ironman.VIEW_VIDEO");
			i.putExtra("bookmark", theItem.getBookmarkId());
			i.putExtra("media_url", mediaUrl);
			if (!(context instanceof Activity))
			{
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		}
	}
	
	public static boolean isPlayingAudio(String url)
	{
		if (mPlayer != null)
		{
			// True only when this URL is the loaded source and it is actually playing; a paused
			// player with the same URL gives false.
			return(mAudioFile.equals(url) && mPlayer.isPlaying());
		}
		else
		{
			return(false);
		}
	}
	
	public static void playAudio(Context context, String mediaUrl, MediaPlayer.OnCompletionListener listener)
	{
		if(mediaUrl != null)
		{
			// The player and its error listener are created once and reused by every later call.
			if (mPlayer == null)
			{
				// Create the shared player on first use
				mPlayer = new MediaPlayer();
				mMediaListener = mInstance.new MediaListener();
				mPlayer.setOnErrorListener(mMediaListener);
			}
			
			try
			{
				// The completion listener is replaced on each call, so only the most recent caller
				// is notified.
				mPlayer.setOnCompletionListener(listener);
				// Same URL as the loaded source: resume from the current position without
				// reloading, as after pauseAudio(Context, String).
				if (mAudioFile.equals(mediaUrl))
				{
					mPlayer.start();
				}
				else
				{
					// reset returns the player to the idle state, which setDataSource requires.
					if (mPlayer.isPlaying())
					{
						mPlayer.stop();
						mPlayer.reset();
					}
					else
					{
						mPlayer.reset();
					}
					// The URL is recorded before loading, so each failure path below can clear it
					// again.
					mAudioFile = mediaUrl;
					mPlayer.setDataSource(mediaUrl);
					// prepare is synchronous: it blocks until the source is ready, and start
					// follows at once.
					mPlayer.prepare();
					mPlayer.start(); 
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				// Each failure forgets the loaded URL so a retry reloads it, and shows the same
				// short error toast.
				mAudioFile = "";
				Toast.makeText(Configuration.getApplicationContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				mAudioFile = "";
				Toast.makeText(Configuration.getApplicationContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mAudioFile = "";
				Toast.makeText(Configuration.getApplicationContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Stops and forgets the source, so a later playAudio reloads even the same URL.
	 */
	public static void pauseAudio()
	{
		if (mPlayer != null)
		{
			mAudioFile = "";
			mPlayer.stop();
		}
	}
	
	public static void pauseAudio(Context context, String mediaUrl)
	{
		// Does nothing when the URL is null or no player has been created yet.
		if(mediaUrl != null && mPlayer != null)
		{
			// The player is paused only when this URL is the loaded one, so playAudio can later
			// resume it; any other URL stops the player.
			if (mAudioFile.equals(mediaUrl))
			{
				mPlayer.pause();
			}
			else
			{
				mPlayer.stop();
			}
		}
	}

  /**
   * adapter is used unconditionally, so it must be non-null; the bookmark and story ids are added
   * only when itemObj is a BaseItem.
   */
  public static void viewItemDetail(Context context, Object itemObj, BaseItemsAdapter adapter)
  {
    Intent intent = new Intent(context, ItemViewerActivity.class);
    if (itemObj instanceof BaseItem)
    {
      intent.putExtra("BOOKMARKID", adapter.getBookmarkId());
    	intent.putExtra("STORY_ID", ((BaseItem) itemObj).getId());
    }
    if (adapter.usesCustomSort())
    {
      // The item order is passed only for custom sorting, so the viewer can page through items in
      // the same order as the list.
      intent.putExtra("ITEMS_ORDER", adapter.getItemsOrder());
    }
    if (!(context instanceof Activity))
    {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
  
  /**
   * Sends the same extras as viewItemDetail but opens the image viewer.
   */
  public static void viewFullImages(Context context, Object itemObj, BaseItemsAdapter adapter)
  {
    Intent intent = new Intent(context, ImageViewerActivity.class);
    if (itemObj instanceof BaseItem)
    {
      intent.putExtra("BOOKMARKID", adapter.getBookmarkId());
    	intent.putExtra("STORY_ID", ((BaseItem) itemObj).getId());
    }
    if (adapter.usesCustomSort())
    {
      intent.putExtra("ITEMS_ORDER", adapter.getItemsOrder());
    }
    if (!(context instanceof Activity))
    {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
  
  public static void viewFullImages(Context context, String bookmarkid, String storyid, int itemPosition)
  {
    Intent intent = new Intent(context, ImageViewerActivity.class);
    intent.putExtra("BOOKMARKID", bookmarkid);
    intent.putExtra("STORY_ID", storyid);
    // A position of 0 or less is left out, so the viewer falls back to whatever default it uses
    // for ITEMPOSITION.
    if (itemPosition > 0)
    {
      intent.putExtra("ITEMPOSITION", itemPosition);
    }
    if (!(context instanceof Activity))
    {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
  
  public static void openInBrowser(Context context, BaseItem theItem)
  {
	// A null item does nothing; any exception while building or starting the intent is logged and
	// swallowed.
	if (theItem != null) 
	{
		try 
		{
			// Use an external browser when enabled in the configuration.
			Intent i;
			if (Configuration.externalBrowserEnabled()) 
			{
				i = new Intent(Intent.ACTION_VIEW);			
				Uri uri = Uri.parse(theItem.getItemLink().replace(WAP, HTTP));
				i.setData(uri);
			} 
			else 
			{
				// Otherwise use the embedded browser in our
				// GenericActivity (Web)
				i = new Intent(context, GenericActivity.class);
				// The embedded path passes a controller class name, a layout id and the page URL
				// to GenericActivity as extras.
				i.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
				i.putExtra("LAYOUT_ID", R.layout.webview_activity);		
				i.putExtra("WebViewUrl", theItem.getItemLink().replace(WAP, HTTP));
			}
			if (!(context instanceof Activity)) 
			{
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
		} 
		catch (Exception exj) 
		{
			Diagnostics.e(TAG, exj);
		}
	}
  }
  
  public static void dialPhone(String phn)
  {
		if (phn != null) 
		{
			// The stored activity context is preferred, and the application context is used when
			// none is set.
			Context ctx = Configuration.getActivityContext();
			if (ctx == null)
			{
				ctx = Configuration.getApplicationContext();
			}
			
			// ACTION_DIAL opens the dialer with the number filled in; for example "5551234"
			// becomes "tel:5551234". It does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);	
			if (!(ctx instanceof Activity)) 
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			Uri uri = Uri.parse("tel:" + phn);
			intent.setData(uri);
			ctx.startActivity(intent);
		}
  }
  
  public static void mapLatLong(String lat_long)
  {
	  map(lat_long, null);
  }
  
  public static void mapAddress(String address)
  {
	  map(null, address);
  }
  
  /**
   * Builds a geo URI: lat_long "40.1,-3.2" gives "geo:40.1,-3.2?&z=20", and address "1 Main St"
   * gives "geo:0,0?q=1+Main+St&z=20". lat_long wins if both are given, and with neither the
   * request is logged and dropped.
   */
  private static void map(String lat_long, String address)
  {
	  Intent intent;
	  intent = new Intent(android.content.Intent.ACTION_VIEW);

	  // Which to send to google maps: GPS coordinates or an address?
	  StringBuilder uriBuilder = new StringBuilder();
	  uriBuilder.append("geo:");
	  if (lat_long != null) 
	  {
		  uriBuilder.append(lat_long).append("?");
	  }
	  else if (address != null)
	  {
		  uriBuilder.append("0,0").append("?").append("q=").append(URLEncoder.encode(address));
	  }
	  else
	  {
		  Diagnostics.e(TAG,  "No valid specification for map request");
		  return;
	  }
	  // Zoom level 20 is appended in both cases.
	  uriBuilder.append("&z=").append(20);
	  String tmp = uriBuilder.toString();
	  Uri uri = Uri.parse(tmp);
	  intent.setData(uri);
	  Context ctx = Configuration.getActivityContext();
	  if (ctx == null)
	  {
		  ctx = Configuration.getApplicationContext();
	  }
	  if (!(ctx instanceof Activity))
	  {
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  }
	  ctx.startActivity(intent);
  }
  
	public static void SaveStory(Context context, BaseItem theItem, String callingBookmark) 
	{ 
		// A duplicate item is swapped for the item it duplicates, so the saved state is toggled on
		// that one.
		if (theItem.isDupItem())
		{
			theItem = theItem.resolveDupItem();
		}
		ItemsDataCache icache = ItemsDataCache.getInstance();
		BookmarkItem bmark = icache.getBookmarkForSaved();
		int toast_resource = R.string.fav_toast;
		// Without a saved bookmark nothing changes and no toast is shown.
		if (bmark != null) 
		{
			int beforecount = bmark.getItemsCount();

			if (!theItem.isSaved()) 
			{
				// The bookmark stores a clone, while the caller's item is also flagged so its list
				// shows it as saved.
				BaseItem saved_story = theItem.clone();

				saved_story.setSaved(true);
				theItem.setSaved(true);

				bmark.AddItem(saved_story);
				bmark.Sort();
			} 
			else 
			{
				theItem.setSaved(false);
				toast_resource = R.string.fav_toast_remove;
				bmark.RemoveItem(theItem);
			}

			// When toggled from the saved list, the matching item in its source bookmark gets the
			// same state and that bookmark is marked dirty; callingBookmark must be non-null.
			if (callingBookmark.equals("GSAVED")) 
			{
				BookmarkItem orgbmark = icache.getBookmarkItemById(theItem.getBookmarkId());
				if (orgbmark != null) 
				{
					BaseItem orgStory = orgbmark.getItem(theItem.getId());
					if (orgStory != null) 
					{
						orgStory.setSaved(theItem.isSaved());
						orgbmark.SetDirty();
					}
				}
			}

			// Show a short message telling the user the story has been saved or removed
			if (context != null)
			{
				Toast.makeText(context, context.getText(toast_resource), Toast.LENGTH_SHORT).show();	
			}
			
			// Now persist the saved bookmark
			
			int aftercount = bmark.getItemsCount();
			bmark.SaveBookmarkItem();
			icache.setDirty();
			// The counts detect the saved list becoming empty or non-empty: before 0, after 1 sets
			// both flags; before 1, after 0 sets only the modified flag.
			if (aftercount == 0 || beforecount == 0)
				GroupDataCache.getInstance().setParentAccountModifiedFlag();
			
			// if we added the first "favorite" then its time to stop ignoring the default accounts/groups/bookmarks
			if (beforecount == 0)
				GroupDataCache.getInstance().setIgnoreDefaultsFlag();
			
			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();						
		}
	}
}
