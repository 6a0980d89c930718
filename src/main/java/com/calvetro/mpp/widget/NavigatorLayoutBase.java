/*
 * Base layout for the navigators: it holds the state subclasses fill in (the top bookmarks, the
 * adapter, the current top id and the init flag) and keeps a list of GroupChanged listeners that
 * are told of tab and group changes. Lifecycle, dialog and back-key hooks default to doing
 * nothing. initializeTopGroup picks the group to show from the adapter and hands it to
 * setTopGroup, which subclasses override. As an image listener it queues each ready enclosure on
 * its Handler, and the bitmap is applied only if the target view's tag still matches the
 * enclosure's item id.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.calvetro.mpp.GroupChanged;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.drawable.VersionedBitmapDrawable;

import java.util.ArrayList;

public class NavigatorLayoutBase extends LinearLayout implements NavigatorLayout, Enclosure.ImageReadyListener {
    private static final String TAG = "NavigatorLayoutBase";
    
    protected ArrayList<GroupChanged> mListeners = null;
    protected NavigatorAdapter mAdapter = null;
    /**
     * A Handler created this way uses the looper of the thread that constructs the layout, so
     * posted thumbnail updates run on that thread.
     */
    protected Handler mHandler = new Handler();
    protected String mCurTopBookmarkId = "";
    protected ArrayList<Bookmark> mTopBookmarks = null;
    /**
     * Set by ignoreDefaultAttributes; when true, initializeTopGroup skips the adapter's default
     * item.
     */
    protected boolean mIgnoreDefaults = false;
    protected boolean mInitialized = false;
    
    public NavigatorLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigatorLayoutBase(Context context) {
        this(context, null);
    }

    public Activity getActivity() {
		// The cast only works when the view was created with an Activity as its context; any other
		// context throws ClassCastException.
		return (Activity) getContext();
	}
    
    /**
     * Listeners are called in the order they were added; before the first addNotifyListener the
     * list is null and nothing is sent.
     */
    protected void notifyOnTabChanged(String bookmarkid) {
        if (mListeners != null) {
            for (GroupChanged l: mListeners)
                l.onTabChanged(bookmarkid);
        }
    }
    
    protected void notifyOnGroupChanged(String bookmarkid) {
        if (mListeners != null) {
            for (GroupChanged l: mListeners)
                l.onGroupChanged(bookmarkid);
        }
    }

    public boolean onItemClicked(Object item) {
        return false;
    }
    
    public void addNotifyListener(GroupChanged listener)
    {
        if (mListeners == null)
            mListeners = new ArrayList<GroupChanged>();
        
        // A listener that is already registered is not added again, so it is notified once per
        // change.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }
    
    public void removeNotifyListener(GroupChanged listener)
    {
        if (mListeners != null && mListeners.contains(listener))
            mListeners.remove(listener);
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }
    
    public boolean onPrepareDialog(int id, Dialog dialog) { 
        return false; 
    }
    
    public NavigatorAdapter getAdapter() {
    	return mAdapter;    	
    }
    
    public boolean onBackKeyPressed() {
        return false;
    }

    public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
        Diagnostics.w(TAG, "onCreate E_NOTIMPL");
    }

    public void onResume() {}
    public void onPause() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    public void onHandleCheckStaleData() {}
    
    public void ignoreDefaultAttributes() {
        mIgnoreDefaults = true;
    }
    
    /**
     * The id is chosen as follows. If mIgnoreDefaults is set or the adapter has no default (index
     * -1), an empty id becomes the first group id when the adapter has rows, and a non-empty id is
     * kept. Otherwise the id of the default item replaces the argument. Example: with default
     * index 2 holding an item whose Id is "B7", a call with "X" ends in setTopGroup("B7"). Without
     * an adapter, setTopGroup is not called.
     */
    public void initializeTopGroup(String bookmarkId) {
    	if (mAdapter != null) {
	        if (mIgnoreDefaults || (mAdapter != null && mAdapter.getDefaultItemIndex() == -1)) {
	            if (bookmarkId.length() == 0 && mAdapter != null && mAdapter.getCount() > 0)
	                bookmarkId = mAdapter.getGroupId(0);
	        }
	        else {
	            Bookmark bItem = (Bookmark) mAdapter.getItem(mAdapter.getDefaultItemIndex());
	            if (bItem != null)
	                bookmarkId = bItem.Id;
	        }
	        setTopGroup(bookmarkId);
    	}
    }
    
    public void setTopGroup(String bookmarkId) {
        Diagnostics.w(TAG, "setTopGroup E_NOTIMPL");
    }
    
    @Override
    public void onImageReady(Enclosure item) {
        // The view change is queued on mHandler, so the view is touched only on the handler's
        // thread.
        if (mHandler != null) { mHandler.post(new setThumbnail(item)); }
    }
    
    @Override
    public void onImageError(Enclosure item, int errorcode) {
    }
    
    private class setThumbnail implements Runnable {
        
        Enclosure mEnclosure;
        
        setThumbnail(Enclosure item) {
            mEnclosure = item;
        }
        
        @Override
        public void run() {
            if (mEnclosure != null) {
                
                View view = mEnclosure.getView();
                
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView)view;
                    // The tag check drops a bitmap meant for an earlier item when the view has
                    // since been bound to another; the tag is cast to String before comparing.
                    if (((String)imageView.getTag()).equals(mEnclosure.getItemId())) {
                        Bitmap bitmap = mEnclosure.getBitmap();
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (view instanceof RadioButton) {
                    RadioButton rButton = (RadioButton)view;
                    if (((String)rButton.getTag()).equals(mEnclosure.getItemId())) {
                        Bitmap bitmap = mEnclosure.getBitmap();
                        if (bitmap != null) {
                            // The bitmap becomes the button's top compound drawable at its
                            // intrinsic size, and the left, right and bottom drawables are
                            // cleared.
                            rButton.setCompoundDrawablesWithIntrinsicBounds(null, 
                                    VersionedBitmapDrawable.newInstance(NavigatorLayoutBase.this.getContext(), bitmap), null, null);
                            rButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
