/*
 * Detail view for a single stock or index quote with share, remove and related-news actions. The
 * constructor inflates the stock layout into this view and wires the buttons. refreshDetails
 * copies the RssItem market fields into text views and rebuilds one related-news row per
 * full-story enclosure. A removal sends an MppRSSStocks request, and completion of that request
 * chains an MppRSS feed reload. Each HTTP 200 completion posts mFinishedProgressTask, which
 * reloads the story from the cache and redraws it, or finishes the activity when the story is
 * gone. onCheckRealtimeData refreshes a stale bookmark item through the custom data manager or an
 * MppRSS request.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSStocks;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.Date;

public class StockView extends ItemView implements View.OnClickListener
{
	private static final String TAG = "StockView";
	public StockView(Context context)
	{
		this(context, null);
	}

	public StockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attach set to true puts the layout's children inside this view, so
		// findViewById on this view finds them.
		inflater.inflate(R.layout.stock_content, this, true);

		View v = findViewById(R.id.stock_share);
		if (v != null)
		{
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.stock_remove);
		if (v != null)
		{
			v.setOnClickListener(this);
		}
		
		// adLayout is a field of the parent class and is assigned from this inflated layout.
		adLayout = (AdView)findViewById(R.id.ad_layout);

		setClickable(true);
	}

    @Override
    public int getButtonBarContentId()
	{
		return R.layout.stock_buttons;
	}

    @Override
    public void updateButtonBarButtons(View actionBar)
    {
        // The remove button is wired only for editable stock entries; read-only or non-stock items
        // have it hidden.
        if (mStory.isStock() && !mStory.isReadonly())
        {
            View button = actionBar.findViewById(R.id.stock_remove);
            if (button != null)
            {
                button.setOnClickListener(this);
            }
        }
        else
        {
        	View removeLayout = actionBar.findViewById(R.id.stock_remove);
        	if (removeLayout != null)
        	{
        		removeLayout.setVisibility(View.GONE);
        	}
        }

		Button btn = (Button)actionBar.findViewById(R.id.stock_share);
		if (btn != null)
		{
			if (!mStory.isShareable())
            {
				btn.setVisibility(View.GONE);
            }
			else
            {
				// For an index, the share button uses the share-index text, and otherwise it keeps
				// its layout text.
				if (mStory.isIndice())
				{
					btn.setText(R.string.shareindex);
				}

				btn.setOnClickListener(this);
            }
		}
    }

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		if (mStory != null)
		{
			refreshDetails();
		}
	}

	protected void refreshDetails()
	{
        ImageView iView = (ImageView)this.findViewById(R.id.stock_image);
        // mStory must be an RssItem for this cast.
        RssItem item    = (RssItem)mStory;
        // A direction of 1, -1 or 0 picks the up, down or no-change image; any other value leaves
        // the image unchanged.
        switch (item.getChangeDir())
        {
            case 1:
                iView.setImageResource(R.drawable.up);
                break;
            case -1:
                iView.setImageResource(R.drawable.down);
                break;
            case 0:
                iView.setImageResource(R.drawable.nochange);
                break;
         }
        TextView tView;
        tView = (TextView)this.findViewById(R.id.stock_title);
        tView.setText(item.getCompanyName());
        tView = (TextView)this.findViewById(R.id.stock_price);
        tView.setText(item.getPrice());
        // For example, a change of "+1.25" with a percent change of "0.5%" is shown as "+1.25
        // (0.5%)".
        String temp = String.format("%s (%s)",item.getChange(),item.getPercentChange());
        tView = (TextView)this.findViewById(R.id.stock_change);
        tView.setText(temp);
        // The timestamp is read as milliseconds since the epoch, as Date(long) expects.
        Date dt = new Date(mStory.getTimestampLong());
        tView = (TextView)this.findViewById(R.id.stock_date);
        tView.setText(dt.toLocaleString());
        tView = (TextView)this.findViewById(R.id.stock_open);
        tView.setText(item.getMarketOpen());
        temp = String.format("%s - %s",item.getMarketLow(),item.getMarketHigh());
        tView = (TextView)this.findViewById(R.id.stock_daysrange);
        tView.setText(temp);
        tView = (TextView)this.findViewById(R.id.stock_52weekrange);
        tView.setText(item.getMarketWeekRange());
    	temp = item.getMarketVolume();
    	// An empty volume is shown as "--"; the same rule applies below to average volume and
    	// dividend.
    	if (temp.equals(""))
    	{
    		temp = "--";
    	}
    	tView = (TextView)this.findViewById(R.id.stock_volume);
    	tView.setText(temp);
    	temp = item.getMarketAvgVolume();
    	if (temp.equals(""))
    	{
    		temp = "--";
    	}
    	tView = (TextView)this.findViewById(R.id.stock_avgvolume);
    	tView.setText(temp);

    	// Indices carry no dividend, so both the value and its label are hidden.
    	if (mStory.isIndice())
		{
    		tView = (TextView)this.findViewById(R.id.stock_dividend);
        	tView.setVisibility(View.GONE);
        	tView = (TextView)this.findViewById(R.id.stock_dividend_label);
        	tView.setVisibility(View.GONE);
		}
    	else
    	{
	    	temp = item.getMarketDividend();
	    	if (temp.equals(""))
	    	{
	    		temp = "--";
	    	}
	    	tView = (TextView)this.findViewById(R.id.stock_dividend);
	    	tView.setText(temp);    		
    	}

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
    	int i = 0;
        int count = 0;
        LinearLayout relatedLayout = (LinearLayout)findViewById(R.id.relatednews_layout);
        count = item.getEnclosureCount();
        int relatedCount = 0;
        // Old rows are cleared first, so repeated refreshes do not stack duplicate related-news
        // entries.
        relatedLayout.removeAllViews();

        int j = 0;
        // Only full-story enclosures with a non-empty URL become rows. Each row's id is the
        // enclosure index i, not its row slot j. With enclosures 0 (not full story), 1 and 2, the
        // rows sit at slots 0 and 1 with ids 1 and 2. onClick uses that id to look the enclosure
        // up again.
        for(i = 0; i < count; i++) {
        	Enclosure enc = item.getEnclosureAt(i);
        	if (enc.isFullstory() && enc.getUrl().length() != 0) {
	        	LinearLayout lLayout = (LinearLayout)inflater.inflate(R.layout.relatednews_item, null);
	        	TextView tView1 = (TextView)lLayout.findViewById(R.id.related_title);
	            lLayout.setBackgroundResource(R.drawable.selector_background);
	            lLayout.setOnClickListener(this);
	            lLayout.setClickable(true);
				lLayout.setFocusableInTouchMode(false);
	            lLayout.setId(i);
	            tView1.setText(enc.getContent());
	            tView1.setTextColor(getResources().getColor(R.color.color_window_text));
	            tView1.setPadding(10, 5, 10, 0);
	        	relatedLayout.addView(lLayout, j++);
	        	
	        	relatedCount++;
        	}
        }

        // The label is made INVISIBLE, which keeps its space, while the empty row container is
        // removed from the layout with GONE.
        if (relatedCount == 0)
        {
        	tView = (TextView)findViewById(R.id.relatednews_label);
        	if (tView != null)
        		tView.setVisibility(View.INVISIBLE);

        	relatedLayout.setVisibility(View.GONE);
        }
        else
        {
        	tView = (TextView)findViewById(R.id.relatednews_label);
        	if (tView != null)
        		tView.setVisibility(View.VISIBLE);

        	relatedLayout.setVisibility(View.VISIBLE);
        }

        mViewInitialized = true;
	}

	@Override
	public void onFinishedProgress(MppServerBase server, int completionCode)
	{
		super.onFinishedProgress(server, completionCode);

		// After a stocks request, also request the RSS data.
		if (server instanceof MppRSSStocks)
		{
			// After any stocks request, such as a removal, the RSS data is reloaded so the cached
			// items reflect the change.
			MppRSS rss = new MppRSS(this, false);
			new Thread(rss).start();
		}

		// This check applies to both the stocks and the RSS completions, so one removal can post
		// the refresh twice.
		if (completionCode == HttpURLConnection.HTTP_OK)
		{
			// Refresh the stock details.
			post(mFinishedProgressTask);
		}
	}

    @Override
	public void onCheckRealtimeData()
	{
		if (mStory != null)
		{
			String bId = mStory.getBookmarkId();
        	BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bId);
        	if (bItem != null && bItem.isStale())
        	{
        		// A custom bookmark is first offered to CustomDataManager. If that returns false,
        		// or the bookmark is not found, the item is marked pending and reloaded through
        		// MppRSS.
        		boolean bHandled = false;
        		if (bItem.isCustom())
        		{
        			Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bItem.Id);
        			if (bmark != null)
        			{
        				bHandled = CustomDataManager.getInstance().requestDataUpdate(bmark.getAttribute(), this);
        			}
        		}

        		if (!bHandled)
        		{
	        		bItem.setLastUpdatedPending();
	        		MppRSS server = new MppRSS(this, bItem.Id, true);
					new Thread(server).start();
        		}
        	}
		}
	}

	protected Runnable mFinishedProgressTask = new Runnable()
	{
		public void run()
		{
			// With no story the activity is finished; the check below also requires a story, so
			// nothing else runs.
			if (mStory == null)
			{
				((BaseActivity)getContext()).finish();
			}

			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
			if (bItem != null && mStory != null)
			{
				// Reload the story from the bookmark item.
				mStory = bItem.getItem(mStory.getId());
				if (mStory != null)
				{
			        Diagnostics.d(TAG, "Finished Progress:" + mStory.getId());

					// Mark the story as just updated.
		        	mStory.setLastUpdatedNow();

					refreshDetails();
				}
				else
				{
					((BaseActivity)getContext()).finish();
				}
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// There are three kinds of click: share, remove, and a related-news row, which is
		// recognised as a LinearLayout whose id is an enclosure index.
		if (v.getId() == R.id.stock_share)
		{
			Utils.ShareStory(getContext(), mStory);
		}
		else if (v.getId() == R.id.stock_remove)
		{
			RssItem item  = (RssItem)mStory;
			MppRSSStocks	   server = new MppRSSStocks(this, mStory.getBookmarkId());
			// The symbol is queued on the request object before its thread starts; the reload that
			// follows is driven by onFinishedProgress.
			server.removeStocksItem(item.getSymbol());
			new Thread(server).start();
		}
		else if (v instanceof LinearLayout)
		{
			int index = v.getId();
	        Enclosure item  = mStory.getEnclosureAt(index);
	        if (item != null)
	        {
				BaseActivity activity = (BaseActivity)getContext();
				// Opens a generic activity using the web controller and webview layout, passing
				// the enclosure's URL and its content as the label.
				Intent intent = new Intent(activity, GenericActivity.class);
				intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
				intent.putExtra("LAYOUT_ID", R.layout.webview_activity);
				intent.putExtra("ContentUrl", item.getUrl());
				intent.putExtra("Label", item.getContent());
				activity.startActivity(intent);
	        }
		}
	}
}
