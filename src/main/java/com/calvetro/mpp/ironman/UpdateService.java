/*
 * Turns widget button taps into queued rebuild requests and drains them on a background thread.
 * onStart maps each action to a WidgetRequestHolder (previous -1, next +1, refresh forced, play
 * toggles play mode then rebuilds), appends it to the static queue and starts a worker unless one
 * is running. run polls entries and rebuilds views through updateAppWidget while the screen is on.
 * It drops entries for widgets that no longer exist, and for widgets in play mode sets an alarm
 * that sends ACTION_NEXT back to onStart. The queue and the running flag are shared statics,
 * touched only under sLock.
 */
package com.calvetro.mpp.ironman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.VersionedScreenState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Service that queues widget update requests and processes them on a single
 * background thread, rebuilding the views of {@link NewsWidget} and
 * {@link NewsWidgetLarge} instances.
 */
public class UpdateService extends Service implements Runnable {
    private static final String TAG = "UpdateService";

    /**
     * Delay between automatic steps in play mode: each alarm fires 10000 ms after the worker
     * handles the widget.
     */
    private static final long REFRESH_UPDATE_INTERVAL = 10000; //milliseconds

    public static final String ACTION_PREV = "com.calvetro.mpp.ironman.ACTION_PREV";
    public static final String ACTION_NEXT = "com.calvetro.mpp.ironman.ACTION_NEXT";
    public static final String ACTION_REFRESH = "com.calvetro.mpp.ironman.ACTION_REFRESH";
    public static final String ACTION_PLAY = "com.calvetro.mpp.ironman.ACTION_PLAY";
    /**
     * Sent by disabled buttons; onStart returns on it without queuing or starting the worker.
     */
    public static final String ACTION_DISABLED = "com.calvetro.mpp.ironman.ACTION_DISABLED";

    /**
     * Extra key for the widget id; onStart reads it with -1 as the default, and any value not
     * above 0 queues nothing.
     */
    public static final String INTENT_WIDGETID = "widgetId";
    
    /**
     * Pending requests in arrival order, shared by all widgets; LinkedList is not thread-safe, so
     * every access holds sLock. A widget id can be queued more than once and is then rebuilt once
     * per entry.
     */
    private static Queue<WidgetRequestHolder> sAppWidgetIds = new LinkedList<WidgetRequestHolder>();
    
    /**
     * True while a worker thread is draining the queue; set in onStart and cleared only in
     * hasMoreUpdates, both under sLock.
     */
    private static boolean sThreadRunning = false;
    
    private static Object sLock = new Object();

    /**
     * Queue the given widget update requests.
     */
	public static void requestUpdate(WidgetRequestHolder[] appWidgetIds) {
		synchronized (sLock) {
			for (WidgetRequestHolder appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
    }

	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetID : appWidgetIds) {
				Diagnostics.d(TAG, "Added widgetId: " + appWidgetID);
				sAppWidgetIds.add( new WidgetRequestHolder(appWidgetID) );
			}
		}
	}
	
	public static void requestUpdate(int appWidgetId) {
		synchronized (sLock) {
			Diagnostics.d(TAG, "Added Id"+appWidgetId);
			sAppWidgetIds.add( new WidgetRequestHolder(appWidgetId) );
		}
	}

	/**
	 * WidgetRequestHolder does not override equals, so remove matches only the very instances that
	 * were queued.
	 */
	public static void removeUpdate(WidgetRequestHolder[] appWidgetIds) {
		synchronized (sLock) {
			for (WidgetRequestHolder appWidgetId : appWidgetIds) {
				sAppWidgetIds.remove(appWidgetId);
			}
		}
	}
    
	/**
	 * Matches on widget id, so every queued entry for each given id is removed whatever its
	 * direction or refresh flag.
	 */
	public static void removeUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetID : appWidgetIds) {
				// drop every queued request for this widget id
				Iterator<WidgetRequestHolder> it = sAppWidgetIds.iterator();
				while (it.hasNext()) {
					if (it.next().mWidgetID == appWidgetID) {
						it.remove();
					}
				}
			}
		}
	}
	
    /**
     * widgetName is not used: the whole queue is cleared for every widget.
     */
    public static void removeUpdate(String widgetName) {
		synchronized (sLock) {
	    	//there really is only one global service for all widgets, only cancel them all
	    	sAppWidgetIds.clear();
		}
	}

	private static WidgetRequestHolder getNextUpdate() {
		synchronized (sLock) {
			return (sAppWidgetIds.peek() == null) ? null : sAppWidgetIds.poll();
		}
	}
    
	/**
	 * Picks the builder by the provider class of the installed widget. Returns false when the id
	 * has no widget info, the provider is neither class, or the builder returns null; run then
	 * drops that id's queued entries.
	 */
	public static boolean updateAppWidget(Context context, int appWidgetId, int direction, boolean forceRefresh) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (widgetInfo != null) {
            RemoteViews updateViews = null;
            String className = widgetInfo.provider.getClassName();
            if (className.equals(NewsWidget.class.getName())) {
            	updateViews = NewsWidget.buildUpdate(context, appWidgetId, direction, forceRefresh);
            } else if (className.equals(NewsWidgetLarge.class.getName())) {
            	updateViews = NewsWidgetLarge.buildUpdate(context, appWidgetId, direction, forceRefresh);
            }
            
            if (updateViews != null) {
            	// Push update for this widget to the home screen
            	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            	return true; // widget exists and updated, true
            }
		}
        return false; // no such widget, false
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent,startId);
    	
        // widgetId stays 0 for a null intent and becomes -1 when the extra is missing; each action
        // below needs a value above 0.
        int widgetId = 0;
        String activity = "";
        if (intent != null) {
        	widgetId = intent.getIntExtra(INTENT_WIDGETID, -1);
        	
            activity = intent.getAction();
            if (activity == null) {
                Diagnostics.d(TAG, "getAction() returned null value, default to ACTION_PLAY");
                activity = "ACTION_PLAY";
            }
        }
        
        Diagnostics.i(TAG, "onStart - widgetId: " + widgetId + " action: " + activity);
        
        if (ACTION_PREV.equals(activity)) {
            Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + widgetId);
            if (widgetId > 0) {
	            // Direction -1 steps back one item, 1 steps forward and 0 rebuilds without moving.
	            WidgetRequestHolder update = new WidgetRequestHolder(widgetId, -1);
	            requestUpdate(new WidgetRequestHolder[]{update});
            }
        } else if (ACTION_NEXT.equals(activity)) {
            Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + widgetId);
            if (widgetId > 0) {
            	WidgetRequestHolder update = new WidgetRequestHolder(widgetId, 1);
	            requestUpdate(new WidgetRequestHolder[]{update});
            }
        } else if (ACTION_REFRESH.equals(activity)) {
            if (widgetId > 0) {
                Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + widgetId);
                // The boolean constructor gives direction 0 with mForceRefresh true.
                WidgetRequestHolder update = new WidgetRequestHolder(widgetId, true);
	            requestUpdate(new WidgetRequestHolder[]{update});
            }
        } else if (ACTION_PLAY.equals(activity)) {
        	if (widgetId > 0) {
        		WidgetDataCache dCache = WidgetDataCache.getInstance();
        		// Toggles play mode, then queues a rebuild with direction 0 so the play/pause icon
        		// reflects the new mode.
        		dCache.setIsPlayMode(widgetId, !dCache.isPlayMode(widgetId));
        		Diagnostics.d(TAG, "ACTION_PLAY - widgetId=" + widgetId + " - on: "+dCache.isPlayMode(widgetId));
        		
        		WidgetRequestHolder update = new WidgetRequestHolder(widgetId, 0);
        		requestUpdate(new WidgetRequestHolder[]{update});

        		//If turning off, cancel the scheduled next update
        		if(!dCache.isPlayMode(widgetId)) {
	    			Intent updateIntent = new Intent(ACTION_NEXT);
	    			updateIntent.setClass(this, UpdateService.class);
	    			updateIntent.putExtra(INTENT_WIDGETID, widgetId);
	    			Diagnostics.i(TAG, "Removing next update for: " + widgetId);
	    			
	    			// Same action, class and request code as the alarm set in run, so this matches
	    			// that PendingIntent (extras are not compared) and cancel removes the pending
	    			// step.
	    			PendingIntent pendingIntent = PendingIntent.getService(this, widgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		            if(alarmManager != null) {
		            	alarmManager.cancel(pendingIntent);
		            }
        		}
        	}
        } else if (ACTION_DISABLED.equals(activity)) {
			Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
			return;
        } 
        
        //when there's no other thread running, start one
		synchronized (sLock) {
	        if (!sThreadRunning) {
	            sThreadRunning = true;
				new Thread(this).start();
	        } 
		}
    }

    /**
     * Because the flag is cleared in the same locked step as the empty check, a request added
     * after the worker saw an empty queue finds the flag false and starts a new worker, so no
     * entry is stranded.
     */
    private static boolean hasMoreUpdates() {
		synchronized (sLock) {
	    	boolean hasMore = !sAppWidgetIds.isEmpty();
	    	//check emptiness and clear the running flag under the same lock
	    	if(!hasMore) {
	    		sThreadRunning = false;
	    	}
	    	return hasMore;
		}
    }
    
    /*
     * Processes queued widget updates and schedules the next update for widgets in play mode.
     */
    @Override
	public void run() {
    	Configuration.setApplicationContext(this);
    	// Gives this thread its own Looper; each run happens on a newly started thread, so prepare
    	// is called once per thread, as Looper requires.
    	Looper.prepare();
    	while (hasMoreUpdates()) {
    		WidgetRequestHolder nWidget = getNextUpdate();
    		// Null if another thread emptied the queue between the check and the poll; the loop
    		// then rechecks.
    		if (nWidget == null) {
    			continue;
    		}
			int appWidgetId = nWidget.mWidgetID;
			Diagnostics.v(TAG, "run - Widget ID:" + appWidgetId);
	        
			// With the screen off no views are rebuilt, yet the play-mode alarm below is still
			// set.
			if (VersionedScreenState.isScreenOn(this)) {
				// Copy widget listing to home screen
				if (!updateAppWidget(this, appWidgetId, nWidget.mDirection, nWidget.mForceRefresh)) {
					Diagnostics.d(TAG, "Remove from update Widget ID:" + appWidgetId);
					// The widget no longer exists or has no builder, so any further queued entries
					// for it are dropped.
					removeUpdate(new int[]{appWidgetId});
				}
			}

	        // Each handled entry for a widget in play mode replaces its alarm: handling at time T
	        // sets a one-shot ACTION_NEXT at T + 10000 ms, which through onStart queues the next
	        // step and keeps play mode cycling. RTC alarms do not wake a sleeping device.
	        if( WidgetDataCache.getInstance().isPlayMode(appWidgetId) ) {
	            Intent updateIntent = new Intent(ACTION_NEXT);
	            updateIntent.setClass(this, UpdateService.class);
	            updateIntent.putExtra(INTENT_WIDGETID, appWidgetId);

	            long lastRefresh = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;
	            Diagnostics.i(TAG, "Scheduling next update for: " + appWidgetId + " time: " + lastRefresh);
	            PendingIntent pendingIntent = PendingIntent.getService(this, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	            alarmManager.cancel(pendingIntent);
	            alarmManager.set(AlarmManager.RTC, lastRefresh, pendingIntent);
	        }
    	}
    	// Reached only after hasMoreUpdates found the queue empty and cleared sThreadRunning.
    	stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't need to bind to this service
        return null;
    }
    
    /**
     * One queued request: widget id, direction of travel (-1, 0 or 1) and whether a refresh is
     * forced; mForceRefresh is false unless the boolean constructor sets it.
     */
    public static class WidgetRequestHolder {
    	protected int mWidgetID;
    	protected int mDirection;
    	protected boolean mForceRefresh;
    	
    	public WidgetRequestHolder(int widgetID, int direction) {
    		mWidgetID = widgetID;
    		mDirection = direction;
    	}
    	
    	public WidgetRequestHolder(int widgetID, boolean forceRefresh) {
    		mWidgetID = widgetID;
    		mDirection = 0;
    		mForceRefresh = forceRefresh;
    	}
    	
    	public WidgetRequestHolder(int widgetID) {
    		mWidgetID = widgetID;
    		mDirection = 0;
    	}
    }
}
