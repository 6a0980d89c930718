/*
 * Mirrors the items of a NavigatorAdapter into its own list and draws each one as a category row
 * with the bookmark's label and, when category images are enabled in Configuration, its category
 * image. onChanged rebuilds the copy before passing the notification on to registered observers,
 * so anything watching this adapter follows changes in the navigator.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

public class DrawerAdapter extends BaseCustomListAdapter 
{
	private static final int BookmarkItemViewType = 0;
	
	private Context				mContext		= null;
	private NavigatorAdapter	mNavAdapter     = null;
	LayoutInflater				mLayoutInflater = null;
	private boolean             bDisplayCatImg ;
	
    public DrawerAdapter(Context ctx, NavigatorAdapter navAdapter) 
    {
    	super();
    	mContext = ctx;
    	mNavAdapter = navAdapter;
    	updateAvailableItems();
    	// Read once at construction; getView uses this cached flag for every row.
    	bDisplayCatImg = Configuration.categoryImagesEnabled();
    	mLayoutInflater = LayoutInflater.from(mContext);
    }
    
    /**
     * Copies the navigator's items in its order into the inherited list; with a null navigator the
     * list is simply left empty.
     */
    public void updateAvailableItems()
    {
		mItems.clear();
    	if (mNavAdapter != null)
    	{
    		final int count = mNavAdapter.getCount();
			for (int i = 0; i < count; i++)
			{
				mItems.add(mNavAdapter.getItem(i));
			}
    	}
    }
    
	@Override
	public int getItemViewType(int position)
	{
		return BookmarkItemViewType;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2; // Bookmark
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// The cast assumes every item copied from the navigator is a Bookmark.
    	Bookmark bItem = (Bookmark)getItem(position);
    	
    	View newView;
    	// A recycled view is reused only when its root is the category layout; anything else is
    	// replaced by a fresh inflation.
    	if (convertView != null && convertView.getId() == R.id.category_layout)
    	{
    		newView = convertView;
    	}
    	else
    	{
    		newView = mLayoutInflater.inflate(R.layout.category, null);
    	}

    	// set text
        TextView tView = (TextView)newView.findViewById(R.id.category_title);
        tView.setText(bItem.Label);
        
        ImageView iView = (ImageView)newView.findViewById(R.id.category_image);
        if(bDisplayCatImg)
          iView.setImageDrawable(Utils.getDrawableFromCategory(mContext, bItem.Id, false));
        else
        {
          // Without an image the row gets 5 pixels of vertical padding and the image view is
          // removed from layout.
          newView.setPadding(0, 5, 0, 5);
          iView.setVisibility(View.GONE);
        }
        
        return newView;
    }
    
    @Override
    public void onChanged()
    {
    	 // The list is rebuilt first so observers reading items during their own onChanged see the
    	 // new contents.
    	 updateAvailableItems();
    	 if (observers != null)
    	 {
    		 final int count = observers.size();
             for (int i = 0; i < count; i++) 
             {
            	 observers.get(i).onChanged();
             }
    	 }
    }
}
