/*
 * Edits the stock symbol list of one bookmark by way of the RSS request flow. The constructor
 * reads the valid stock symbols already stored under that bookmark into an uppercase comma list.
 * addStocksItem and removeStocksItem change that list, and ConstructPOST turns it into a remove,
 * add or replace request. ProcessResponse empties the bookmark's items, lets the base class parse
 * the reply, then removes invalid stocks and records them.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.util.List;

public class MppRSSStocks extends MppRSS {

	private static final String TAG = "MppRSSStocks" ;
	private String mSymbols = "" ;
	private String mInvalidStocks = "" ;

	public MppRSSStocks(ISupportProgress progress, String groupID) {
		super(progress, true) ;
		mSendTokens = false ;
		mSendNoItems = false ;
		mSendNotifications = false ;
		
		// The bookmark id must be set before getCurrentStocks runs, because that method reads it.
		mBookmarkId = groupID;
		mSymbols = getCurrentStocks();
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 311 ;
	}
	
	@Override
	protected void initialze_proxy() {
	}

	private String getCurrentStocks() {
		// Joins the symbols of valid stock items, drops the trailing comma and uppercases them,
		// e.g. items aapl and msft give "AAPL,MSFT". The bookmark item must already be in the
		// items cache.
		StringBuilder sb = new StringBuilder();
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(super.mBookmarkId);
		List<BaseItem> items = bItem.getItems();
		for (BaseItem story : items) {
			RssItem item = (RssItem)story;
			if ( item.isStock() && item.isValidStock() )
				sb.append(item.getSymbol()).append(",");
		}
		if ( sb.length() > 0 )
			sb.setLength(sb.length() - 1);
		return sb.toString().toUpperCase();
	}

	private boolean containsSymbol(String searchSymbol, String symbolList) {
		boolean result = false;

		// A null or empty symbol or list never matches.
		if(searchSymbol == null || searchSymbol.length() < 1) {
			return result;
		}

		if(symbolList == null || symbolList.length() < 1) {
			return result;
		}

		// Matches exactly, or by the part before the first dot on either side, e.g. "BRK.A"
		// matches "BRK" and also "BRK.B".
		String[] symList = symbolList.split(",");
		String[] rootSearchSymbol = searchSymbol.split("\\.");

		for(int i = 0; i < symList.length; i++) {
			if(searchSymbol.equals(symList[i].trim())) {
				return true;
			}
			if(rootSearchSymbol.length > 1 && rootSearchSymbol[0].trim().equals(symList[i].trim())) {
				return true;
			}

			String[] rootListSymbol = symList[i].split("\\.");

			if(rootListSymbol.length > 1) {
				if(searchSymbol.equals(rootListSymbol[0].trim())) {
					return true;
				}
				if(rootSearchSymbol.length > 1 && rootSearchSymbol[0].trim().equals(rootListSymbol[0].trim())) {
					return true;
				}
			}
		}

		return result;
	}

	public void addStocksItem(String symbol) {
		String s = symbol.toUpperCase();

		StringBuilder cleanIncomingSymbols = new StringBuilder();
		// Each symbol is kept only if it does not appear again later in the input and is not
		// already in mSymbols. Trace: "ibm,IBM,x" becomes "IBM,IBM,X"; the first IBM is dropped
		// because "IBM,X" follows, so the result is "IBM,X".
		String[] newSyms = s.split(",");
		int prevPosition = 0;
		for(int i = 0; i < newSyms.length; i++) {
			// prevPosition is where the rest of the input starts after the i-th comma; after the
			// last symbol it becomes the length, so the rest is empty.
			prevPosition = s.indexOf(',',prevPosition) + 1;
			if(prevPosition == 0) prevPosition = s.length();
			if(newSyms[i].length() > 0 && !containsSymbol(newSyms[i],s.substring(prevPosition)) && !containsSymbol(newSyms[i], mSymbols)) {
				if(cleanIncomingSymbols.length() > 0) {
					cleanIncomingSymbols.append(',');
				}
				cleanIncomingSymbols.append(newSyms[i].trim());
			}
		}

		if ( mSymbols.length() > 0 )
			mSymbols += ",";
		mSymbols += cleanIncomingSymbols.toString();
	}

	public void removeStocksItem(String symbol) {
		String value = mSymbols;
		// Drops every entry that equals the argument exactly, case-sensitively; the stored symbols
		// are uppercase.
		if ( !value.equals("") ) {
			String stocks[] = value.split(",");
			value = "";
			for (int i=0; i<stocks.length; ++i) {
				if ( !stocks[i].equals(symbol) ) {
					if ( !value.equals("") )
						value += ",";
					value += stocks[i];
				}
			}
			mSymbols = value;
		}
	}

	private void searchForInvalidStockItems()
	{
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(super.mBookmarkId);
		StringBuilder sb = new StringBuilder();
		List<BaseItem> items = bItem.getItems();
		for (BaseItem story : items) {
			RssItem item = (RssItem)story;
			// Invalid stock items are removed from the bookmark, and their symbols are collected
			// as a comma list for getInvalidStocks.
			if ( item.isStock() && !item.isValidStock() ) {
				sb.append(item.getSymbol()).append(",");
				bItem.RemoveItem(story);
				Diagnostics.i(TAG, "Remove invalid stock symbol " + item.getSymbol());
			}
		}
		if ( sb.length() > 0 )
			sb.setLength(sb.length() - 1);
		mInvalidStocks = sb.toString();
	}

	public String getInvalidStocks() {
		return mInvalidStocks;
	}

	@Override
	protected String ConstructPOST() {
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(super.mBookmarkId);
		String previousStockUrl = "";
		if ( bookmark != null ) {
			// The last id in the bookmark content is taken as the stocks feed; its link, if the
			// feed is known, is the list being replaced.
			String content[] = bookmark.getContent().split(",");
			String myStocksFeed = content[content.length-1];
			mRemain = myStocksFeed;
			Feed prevStockFeed = GroupDataCache.getInstance().getFeedById(myStocksFeed);
			if ( prevStockFeed != null )
				previousStockUrl = prevStockFeed.Link;
		}

		StringBuilder strBuilder =  new StringBuilder() ;
		strBuilder.append(super.ConstructPOST()) ;	

		// An empty list sends typerm. With no earlier feed it sends typeadd with the symbols,
		// otherwise typerepl with the old link, then the symbols, separated by \r.
		if ( mSymbols.length() == 0 ) {
			addParam(strBuilder, "typerm", "stock\r");
		} else {
			if ( previousStockUrl.length() == 0 ) {
				// add
				addParam(strBuilder, "typeadd", "stock\r" + mSymbols);
			} else {
				// change
				addParam(strBuilder, "typerepl", "stock\r" + previousStockUrl + "\r" + mSymbols);
			}
		}

		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		mInvalidStocks = "";
		BookmarkItem nCat = ItemsDataCache.getInstance().getBookmarkItemById(super.mBookmarkId);
		// Items are cleared first so the response rebuilds the list. Afterwards invalid stocks are
		// removed and listeners are notified; the result is always true.
		if ( nCat != null )
			nCat.clear() ;
		super.ProcessResponse() ;
		searchForInvalidStockItems();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		GroupDataCache.getInstance().resetNotifications();
		return true;
	}
}
