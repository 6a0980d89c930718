/*
 * Adapter for market bookmarks. The static getView renders each RssItem as a currency, commodity
 * or stock/market row, each with its own layout. For stock bookmarks, updateAvailableItems appends
 * an "add stocks" action row, and clicking it opens GenericDialog with the AddSymbols controller.
 * A context-menu remove request runs on a background thread. Tapping a stock's change cell flips
 * the global change display mode in AppSettings and calls onChange so every row redraws.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSSStocks;

public class MarketListAdapter extends BaseItemsAdapter 
{	
	public MarketListAdapter(String bookmarkid,BaseAdapter parent,int noItemsStringId)
	{
		super(bookmarkid,parent,noItemsStringId);

	}
	/**
	 * Every row, including the action rows, is reported as enabled so that it can be clicked.
	 */
	public boolean isEnabled(int position)
	{
		return true;
	}
	
	/**
	 * Only the ActionAddItem row is handled here, and only when the activity context is an
	 * Activity. Every other click, or a missing activity, falls through to the base adapter.
	 */
	public boolean onItemClicked(Object item)
	{
		if (item instanceof ListActionItem)
		{
			ListActionItem lItem = (ListActionItem)item;
			if (lItem.Id.equals("ActionAddItem"))
			{
				Context context = Configuration.getActivityContext();
				if (context instanceof Activity)
				{
				
					Intent intent = new Intent(context,GenericDialog.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddSymbols");
					intent.putExtra("LAYOUT_ID",R.layout.add_symbols);
					// The new-task flag is added only when the context is not a BaseActivity.
					if (!(context instanceof BaseActivity)) 
					{
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					
					intent.putExtra("BOOKMARKID", this.mBookmarkId);
					Activity activity = (Activity)context;
					// The result comes back to the activity with request code 101.
					activity.startActivityForResult(intent, 101);
				
					return true;
				}
			}
		}
		return super.onItemClicked(item);
	}
	
	/**
	 * The base list is rebuilt with ads suppressed, so that the action rows are placed before any
	 * ads are inserted.
	 */
	public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds)
	{
		super.updateAvailableItems(bRefreshData,false);
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		
		if (bmark.isStock())
		{
			Context context = Configuration.getApplicationContext();
			ListActionItem actionAdd = new ListActionItem(mBookmarkId,"ActionAddItem",context.getResources().getString(R.string.addstocks),R.drawable.add_action_item);
			// long lists get the add action at the top as well as at the bottom
			if (mItems.size() > 7)
			{
				mItems.add(0,actionAdd);
			}
			
			
			mItems.add(actionAdd);
		}
		
		// Ads are inserted again whenever some are already loaded, even if the caller did not ask
		// for them.
		if (mAds.size() > 0 || bInsertAds)
		{
			insertAds();
		}	
	}

	public boolean onMenuItemSelected(MenuItem item, Object argItem) 
	{
		boolean bHandled = false;
		int itemId = item.getItemId();
		// Remove-stock is handled here only for BaseItem arguments; any other menu item goes to
		// the base adapter.
		if (itemId == R.id.remove_stock && argItem instanceof BaseItem)
		{
			RssItem stock = (RssItem)argItem;
			MppRSSStocks ps = new  MppRSSStocks(null,stock.getBookmarkId());
			ps.removeStocksItem(stock.getSymbol());
			
			// The MppRSSStocks runnable, with the symbol already queued for removal, runs on its
			// own thread rather than the caller's.
			Thread t = new Thread(ps);
			t.start();
			bHandled = true;
		}
		else
		{
			bHandled = super.onMenuItemSelected(item,argItem);
		}
		return bHandled;
	}
	View.OnClickListener mOnClickChange = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mHandler == null)
			{
				mHandler = new Handler();
			}
			AppSettings.getInstance().setMarketChangeMode();
			
			onChange();
		}	
	};

	/**
	 * Builds a row from the item's type, checked in order: currency, then commodity, then stock or
	 * market. An item that matches more than one type gets the first matching layout. A recycled
	 * view is reused only when its root id matches the layout needed, so a currency row is never
	 * reused for a stock.
	 */
	public static View getView(Context context,Object item,BaseItemsAdapter adapter,View convertView,int position)
	{
		
		View newView = null;
		if (item instanceof RssItem)
		{
			RssItem nItem = (RssItem)item;
			
			if (nItem.isCurrency())
			{
				if (convertView != null && convertView.getId() == R.id.currency_layout)
				{
					newView = convertView;
				}
				else
				{
					newView = LayoutInflater.from(context).inflate(R.layout.currency, null);
				}
					
				TextView tView = (TextView)newView.findViewById(R.id.item_rate);
				tView.setText(nItem.getPrice());
				
				 tView = (TextView)newView.findViewById(R.id.item_descr);
				tView.setText(nItem.getCurrencyDesc());

				tView = (TextView)newView.findViewById(R.id.item_currency);
				tView.setText(nItem.getToCurrency());
				
			}
			else if (nItem.isCommodity())
			{
				if (convertView != null && convertView.getId() == R.id.commodity_layout)
				{
					newView = convertView;
				}
				else
				{
					newView = LayoutInflater.from(context).inflate(R.layout.commodity, null);
				}
				
				TextView tView = (TextView)newView.findViewById(R.id.item_name);
				tView.setText(nItem.getCommodityName());
				
				 tView = (TextView)newView.findViewById(R.id.item_desc);
				tView.setText(nItem.getCommodityDesc());

				tView = (TextView)newView.findViewById(R.id.item_price);
				tView.setText(nItem.getCommodityPrice());
			}
			else if (nItem.isStock() ||
					nItem.isMarket())
			{
				if (convertView != null && convertView.getId() == R.id.market_layout)
				{
					newView = convertView;
				}
				else
				{
					newView = LayoutInflater.from(context).inflate(R.layout.market, null);
				}
				
				TextView tView = (TextView)newView.findViewById(R.id.item_symbol);
				tView.setText(nItem.getSymbol());
				
				tView = (TextView)newView.findViewById(R.id.item_company);
				tView.setText(nItem.getCompanyName());
				
				tView = (TextView)newView.findViewById(R.id.item_price);
				tView.setText(nItem.getPrice());
	
				
				
				tView = (TextView)newView.findViewById(R.id.item_change);
				
				// A new listener is attached on every bind and captures the adapter passed in, so
				// a recycled view always refreshes the adapter it is currently bound to.
				tView.setOnClickListener(
						new View.OnClickListener()
						{
							public void onClick(View v)
							{
								AppSettings.getInstance().setMarketChangeMode();
							
								adapter.onChange();
								
							}
						}
				);
				
				// Mode 0 shows the percentage change, and any other mode shows the absolute
				// change.
				if (AppSettings.getInstance().getMarketChangeMode() == 0)
				{
					tView.setText(nItem.getPercentChange());
				}
				else
				{
					tView.setText(nItem.getChange());
				}
				
				// Direction -1, 0 or 1 selects the down, unknown or up background. Any other value
				// leaves the background unchanged, which on a recycled view is the one from its
				// previous item.
				switch (nItem.getChangeDir())
				{
					case -1 :
						tView.setBackgroundResource(R.drawable.change_down);
						break;
					case 0 :
						tView.setBackgroundResource(R.drawable.change_unk);
						break;
					case 1 : tView.setBackgroundResource(R.drawable.change_up);
						break;
				}
			}
			
		}
		return newView;
	}
}
