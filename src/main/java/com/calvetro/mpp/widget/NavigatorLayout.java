package com.calvetro.mpp.widget;

import android.app.Dialog;
import android.os.Bundle;

import com.calvetro.mpp.GroupChanged;

/**
 * 
 * NavigatorLayout interface.
 *
 * This is the common interface which defines the structure and the capabilities of a navigator layout
 * implementation
 *
 * Default construction is    CTOR(Context context, AttributeSet attrs)
 */

public interface NavigatorLayout
{

    /**
     * Add notification listener
     *
     * @param client - client to add
     */
    public void addNotifyListener(GroupChanged client);


    /**
     * Remove notification listener
     * 
     * @param client - client to remove
     */
    public void removeNotifyListener(GroupChanged client);

    /**
     * Handles the case when the back key was pressed
     * 
     * @return true if processed.
     */
    public boolean onBackKeyPressed();
    
    /**
     * Gets the internal navigator adapter.
     * 
     * @return NavigatorAdapter or null
     */
    public NavigatorAdapter getAdapter();
    
    /*
     * Activity delegate
     */
    
    /**
     * @param id - dialog id
     * @param d - dialog to prepare
     */
    public boolean onPrepareDialog(int id, Dialog d);

    /**
     * @param id - dialog id
     */
    public Dialog onCreateDialog(int id);

    /**
     *
     * Save the context pertinent for this navigation layout (if any)
     *
     * @param outState - context to save
     */
    public void onSaveInstanceState(Bundle outState);


    /**
     *
     * Restore the context pertinent for this navigation layout (if any)
     *
     * @param inState - context to restore
     */
    public void onRestoreInstanceState(Bundle inState);    
    
    /*
     * Lifecycle management ...
     */
    /**
     * This is called from the activity onCreate() method, if the activity requires it
     *
     * @param bundle - contains any 'saved state' info or null
     * @param topLevel - true if this is the top level navigator layout for the listening activity, false otherwise
     * @param id - bookmark id used by the navigator
     *
     */
    public void onCreate(Bundle bundle, boolean topLevel, String id);

    /**
     * This is called at the end of the onResume() method,  if there is implementation
     */
    public void onResume();

    /**
     * This is called at the end of the onPause() method, if necessary
     * Need to stop anything here that is related to onResume()
     */
    public void onPause();

    /**
     * Makes the navigator ignore its default layout attributes.
     */
    public void ignoreDefaultAttributes();
    
    /* 
     * This should be called to trigger a navigator override
     */
    public void onHandleCheckStaleData();

    /**
     * Initialize the top group of this navigator but without performing any action.
     * The navigator should select it properly but take no action.
     */
    public void initializeTopGroup(String bookmarkId);
    
    /**
     * Update all the data for the specified group.
     * 
     * Do whatever needs to be done as if the group was specified in the navigator tab.
     */
    public void setTopGroup(String bookmarkId);

    // An item of the content list was clicked; returns true if the navigator handled it.
    public boolean onItemClicked(Object item);
}
