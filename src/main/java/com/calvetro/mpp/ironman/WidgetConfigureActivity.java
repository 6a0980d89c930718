/*
 * Configuration screen for a home-screen news widget: it makes the user pick a category and
 * records that choice for the widget. onCreate first checks that terms are accepted and a user
 * exists, sending the user to AccountSetup otherwise. It then reads the widget id from the
 * launching intent, fills the category list and listens for catalog changes. A click on a group
 * stores the widget's settings in WidgetDataCache, returns RESULT_OK to the host and starts
 * UpdateService. widgetConfigured tells onStop whether to drop the pending update for a widget
 * that was never configured.
 */
package com.calvetro.mpp.ironman;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvetro.mpp.AccountSetup;
import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.DataChangedListener;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.widget.WidgetConfigureAdapter;

public class WidgetConfigureActivity extends BaseActivity
{
    private static final String TAG = "WidgetConfigureActivity";

    /**
     * Window in milliseconds: a second back press within 500 ms of the first gets the default back
     * handling instead of the send-to-background path.
     */
    private static final long BACK_THRESHOLD = 500;
    
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; onStop and the click
     * handler use it as the widget's key in every cache and service call.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
    
    /**
     * True once the widget has a stored category, either from the cache in onCreate or after a
     * click; while false, onStop removes the widget's update.
     */
    private boolean widgetConfigured = false;

    public WidgetConfigureActivity()
    {
        super();
        
        // Set in the constructor so the layout id is already recorded when BaseActivity's onCreate
        // runs.
        setActivityLayoutId(R.layout.widget_configure);
    }

    @Override
    public void onStop()
    {
        // Leaving without a choice cancels the widget's pending update. The widget class defaults
        // to NewsWidget when the manager has no provider info for the id.
        if (!widgetConfigured)
        {
            Diagnostics.d(TAG, "Remove unconfigured widget");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            String widgetName = NewsWidget.class.getName();
            if (appWidgetInfo != null)
                widgetName = appWidgetInfo.provider.getClassName();
            
            if (widgetName.equals(NewsWidget.class.getName()))
            {
                UpdateService.removeUpdate( new int[] {mAppWidgetId} );
            }
            else if (widgetName.equals(NewsWidgetLarge.class.getName()))
            {
                UpdateService.removeUpdate( new int[] {mAppWidgetId} );
            }
        }
        
        // Paired with the registration in onCreate, so the cache no longer calls back into a
        // stopped activity.
        ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);

        super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        // Both gates send the user to AccountSetup and close this screen; the result stays
        // RESULT_CANCELED, so the host drops the new widget.
        if (Configuration.termsConditionsLaunchEnabled() && 
            AppSettings.getInstance().getTermsConditionsAccepted() == false)
        {
            Toast.makeText(this, getResources().getText(R.string.widget_init_app),
                    Toast.LENGTH_LONG).show();        
            Intent settingsActivity = new Intent(this, AccountSetup.class);
            startActivity(settingsActivity);
            finish();
        }
        else if (AppSettings.getInstance().getUser().equals(""))
        {
            Toast.makeText(this, getResources().getText(R.string.widget_init_app),
                    Toast.LENGTH_LONG).show();        
            Intent settingsActivity = new Intent(this, AccountSetup.class);
            startActivity(settingsActivity);
            finish();
        }
        else
        {
            // A missing extra yields INVALID_APPWIDGET_ID, and the activity then closes with
            // nothing to configure.
            mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
            {
                finish();
            } 
            else
            {
                WidgetDataCache dCache = WidgetDataCache.getInstance();
                widgetConfigured = dCache.isConfigured(mAppWidgetId);

                // use a listview to configure the widget....
                ListView lv = (ListView) findViewById(R.id.category_list);
                WidgetConfigureAdapter mAdapter = new WidgetConfigureAdapter(this);
                lv.setAdapter(mAdapter);
                lv.setOnItemClickListener(myOnClickListener);
                
                ItemsDataCache dc = ItemsDataCache.getInstance();
                dc.registerDataSetObserver(mDataChangeListener);
                
                // For a widget that is being reconfigured, the stored category is scrolled into
                // view and RESULT_OK is set at once, so leaving without a new choice keeps the
                // widget.
                if (widgetConfigured)
                {
                    String catId = dCache.getCategoryId(mAppWidgetId);
                    int pos = mAdapter.getItemPosition(catId);
                    lv.setSelection(pos);
                    setConfigureResult(RESULT_OK);
                }
            }
        }
    }

    /**
     * Identify the widget to be returned.
     *
     * @param result:
     * 	Pass in RESULT_OK or RESULT_CANCELED
     */
    public void setConfigureResult(int result)
    {
        // Return the widget Id
        Intent resultValue = new Intent();
        // The host matches the result to the widget through this extra, so the id must be the one
        // it was launched with.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(result, resultValue);
    }

    /**
     * Handle the user's selection.
     * Store the chosen category and set up the widget.
     */
    AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            // The adapter is read back from the list, not from onCreate's local, because
            // LocalDataChangedListener may have replaced it since.
            ListView lv = (ListView) findViewById(R.id.category_list);
            WidgetConfigureAdapter mAdapter = (WidgetConfigureAdapter) lv.getAdapter();
            Object item = mAdapter.getItem(position);
            if (item instanceof GroupListItem)
            {
                GroupListItem gItem = (GroupListItem) item;
                String groupId = gItem.getId();
                // Only group rows with a non-empty id are accepted; any other row, or a group with
                // an empty id, is ignored.
                if (groupId.length() > 0)
                {
                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(WidgetConfigureActivity.this);
                    AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                            .getAppWidgetInfo(mAppWidgetId);

                    String widgetName = NewsWidget.class.getName();
                    if (appWidgetInfo != null)
                        widgetName = appWidgetInfo.provider.getClassName();
                    
                    WidgetDataCache dCache = WidgetDataCache.getInstance();
                    WidgetDataCache.WidgetData wData = dCache.getWidgetData(mAppWidgetId);
                    
                    // Picking a category resets the widget's place in the story list (position and
                    // count 0) and clears serverUpdating, so the next update starts fresh.
                    wData.catId = groupId;
                    wData.position = 0;
                    wData.count = 0;
                    wData.serverUpdating = false;
                    wData.isConfigured = true;
                    wData.className = widgetName;

                    // The large widget starts outside play mode; every other class, including the
                    // NewsWidget fallback, starts in it.
                    if (widgetName.equals(NewsWidgetLarge.class.getName()))
                        wData.isPlayMode = false; 
                    else
                        wData.isPlayMode = true;
                    
                    dCache.setWidgetData(mAppWidgetId, wData);

                    // Make sure we pass back the original appWidgetId
                    setConfigureResult(RESULT_OK);
                    
                    // Initialize widget update....
                    UpdateService.requestUpdate(mAppWidgetId);
                    
                    // The update request is queued first, and startService then makes sure
                    // UpdateService runs to process it.
                    startService(new Intent(getBaseContext(), UpdateService.class));
                    
                    // A widget that was already configured sends the task to the background
                    if (widgetConfigured)
                        moveTaskToBack(true);
                    
                    // Set before finish so the onStop that follows does not remove the update just
                    // requested.
                    widgetConfigured = true;
                    finish();
                }
            }
        }
    };

    
    /**
     * Listen for data events from the background retrival process.     
     * When remote data arrives, rebuild the view list.
     */
    class LocalDataChangedListener extends DataChangedListener
    {
        @Override
        public void onChanged()
        {
            // Cache notifications may come from a background fetch, so the list rebuild is posted
            // through mHandler and not done on the calling thread.
            mHandler.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
                    ListView vList = (ListView)findViewById(R.id.category_list);
                    // A new adapter is built so the list re-reads the current groups from scratch.
                    vList.setAdapter( new WidgetConfigureAdapter(WidgetConfigureActivity.this) );
                }
            });
        }
    }

    private long mLastPress = -1;
    
    /**
     * Monitor key events from the user.
     * 
     * The back button sends the task to the background and finishes
     * the activity; a second back arriving within BACK_THRESHOLD
     * milliseconds gets the default handling.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            long time = SystemClock.uptimeMillis();
            // mLastPress starts at -1, so the first press sees a gap far beyond 500 ms. For
            // example, presses at 10000 and 10300 ms give 300 < 500, and the second one reaches
            // super.
            if (time - mLastPress < BACK_THRESHOLD) 
            {
                return super.onKeyDown(keyCode, event);
            }

            mLastPress = time;

            // Send to background
            moveTaskToBack(true);
    
            finish();
            return true;
        }    
                
        return super.onKeyDown(keyCode, event);
    }
}
