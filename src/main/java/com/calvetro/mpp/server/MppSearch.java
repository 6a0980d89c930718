/*
 * Builds a search request and loads its gzip-compressed XML reply into the shared item and group
 * caches. ConstructURL adds the nonzero t0, t1 and t2 values from ItemsDataCache to the inherited
 * URL. ConstructPOST adds the feed, key, limits, optional token and items flag, followed by the
 * reporting string captured at construction. ProcessResponse parses data with MppRSSHandler, then
 * saves the cache and, if enabled, fires change notifications whether or not parsing succeeded.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SmartCMS Search Logic
 * 
 */
public class MppSearch extends MppRSSBase
{

	private final static String TAG = "MppSearch";

	private static final String F = "F";
	private static final String FEED = "f";
	private static final String ITEMS = "items";
	private static final String KEY = "key";
	private static final String T0 = "t0";
	private static final String T1 = "t1";
	private static final String T2 = "t2";
	private static final String TOKEN = "token";
	protected GroupDataCache gCache = null;
	protected ItemsDataCache iCache = null;
	
	protected boolean mItemSearch = true;
	/**
	 * When false, ProcessResponse still saves the cache but skips notifyPossibleChanges and the
	 * group notification reset.
	 */
	protected boolean mSendNotifications = true;
	/**
	 * Sent as the token parameter only when non-null and non-empty.
	 */
	protected String  mToken = null;	
	/**
	 * Read once in the constructor and appended to the POST body as is, without the URL encoding
	 * that addParam applies.
	 */
	protected String  mReporting;
	protected String  mKey;

	public MppSearch(ISupportProgress progress, final String key, final boolean bItemsSearch)
	{
		super(progress);
		// Each parameter added by addParam begins with &, so the trailing question mark opens the
		// query string after the servlet name.
		SERVLET = "update?";
		mItemSearch = bItemsSearch;
		mReporting = ItemsDataCache.getInstance().getReports();
		mKey = key;
	}

	protected void initialze_proxy()
	{
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	protected String ConstructBaseURL()
	{
		return super.ConstructPOST();
	}

	@Override
	public int getCallId() {
		return 326;
	}

	@Override
	protected String ConstructURL()
	{
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructURL());

		int t0 = ItemsDataCache.getInstance().getT0();
		// A zero value counts as unset and is left out of the URL, so for example t0=0 and t1=5
		// add only &t1=5.
		if (t0 != 0) {
			addParam(strBuilder, T0, "" + t0);
		}

		int t1 = ItemsDataCache.getInstance().getT1();
		if (t1 != 0) {
			addParam(strBuilder, T1, "" + t1);
		}

		int t2 = ItemsDataCache.getInstance().getT2();
		if (t2 != 0) {
			addParam(strBuilder, T2, "" + t2);
		}

		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());
		// Removing F from "F100" leaves "100", so the feed parameter is sent as f=100.
		addParam(strBuilder, FEED, (F + "100").replace(F, ""));
		addParam(strBuilder, KEY, mKey);
		addParam(strBuilder, "maxitems", "200");
		addParam(strBuilder, "maxsize", Configuration.getMaxSize());

		if (mToken != null && mToken.length() > 0) {
			addParam(strBuilder, TOKEN, mToken);
		}

		if (mItemSearch) {
			addParam(strBuilder, ITEMS, "1");
		}

		if (mReporting != null) {
			strBuilder.append(mReporting);
		}
		return strBuilder.toString();
	}

	public boolean ProcessResponse() throws EOFException
	{
		gCache = GroupDataCache.getInstance();
		iCache = ItemsDataCache.getInstance();
		iCache.resetReports();

		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				MppRSSHandler handler = new MppRSSHandler(this);
				xr.setContentHandler(handler);
				xr.parse(new InputSource(gs));
			stm.close();
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		// Save results to item cache and fire notifications
		ItemsDataCache.SaveToCache();
		// Notifications fire even when parsing failed, because every exception above is only
		// logged.
		if(mSendNotifications) {
			Diagnostics.d(TAG, "notifyPossibleChanges bookmarkid=GSEARCH");
			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();
		}

		// Always true, and the base Process ignores this value; it judges success by response code
		// and byte count.
		return true;
	}
}
