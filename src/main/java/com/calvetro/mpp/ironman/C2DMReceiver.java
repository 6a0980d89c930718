/*
 * Handles C2DM push callbacks. On registration, a background thread reports the registration id
 * through MppPushRegistration. onMessage parses the XML payload with the inner SAX handler into
 * instance fields, picks an alert bookmark folder and starts an MppRSS refresh thread with this
 * receiver as its progress listener. When the refresh finishes, onFinishedProgress uses those same
 * fields to find the pushed item in the cached folder and post a notification that opens it in
 * ItemViewerActivity.
 */
package com.calvetro.mpp.ironman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppPushRegistration;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class C2DMReceiver extends C2DMBaseReceiver implements ISupportProgress
{
	private final static String TAG = "C2DMReceiver";
	
	protected String				mItemId = "";
	protected String				mFeedId = "";
	protected String				mFolderName = "";
	protected String				mTitle = "";
	protected String				mDescription = "";
	protected String				mAlertFolderId = "";
	protected Context				mContext = null;
	
	public C2DMReceiver() 
	{
		super(TAG);
		
	}
	
	/**
	 * Resets the parsed fields before each message so that a value one payload lacks does not
	 * carry over from the previous push. mFeedId and mContext are left as they are.
	 */
	protected void clear()
	{
		mItemId = "";
		mFolderName = "";
		mTitle = "";
		mDescription = "";
		mAlertFolderId = "";
	}
	
	@Override
	public void onRegistered(Context context, String registration) 
	{
		Diagnostics.d(TAG, "onRegistered - " + registration);
		
		new Thread(new MppPushRegistration(registration, false)).start();
	}
 
    @Override
    public void onUnregistered(Context context) 
    {
    	Diagnostics.d(TAG, "onUnregistered");
    	
    }
 
	@Override
	public void onError(Context context, String errorId)
	{
		Diagnostics.e(TAG, "onError - " + errorId);
	}
 
	@Override
	public void onMessage(Context context, Intent intent) 
	{
		Diagnostics.d(TAG, "onMessage");
		
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			Object messageObj = extras.get("message");
			if (messageObj != null)
			{
				String text = null;
				// A "message" extra that is not a String leaves text null.
				if (messageObj instanceof String)
					text = (String)messageObj;
				else
					text = null;
				
				clear();
				
				byte[] result = null;
				try
				{
					result = text.getBytes();
					
					ByteArrayInputStream stm = new ByteArrayInputStream(result);

					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();
					// Never resolve external entities from the pushed message
					try
					{
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch (SAXException e)
					{
						Diagnostics.e(TAG, e);
					}

					myXmlHandler handler = new myXmlHandler();
					xr.setContentHandler(handler);

					// The handler's callbacks write straight into the receiver's fields, and they
					// are read right after parse returns.
					xr.parse(new InputSource(stm));
				} 
				catch (IOException e)
				{
					Diagnostics.e(TAG, e);
				} 
				catch (SAXException e)
				{
					Diagnostics.e(TAG, e);
				} 
				catch (ParserConfigurationException e)
				{
					Diagnostics.e(TAG, e);
				}
				catch(Exception e)
				{
					// Every failure in reading or parsing is only logged. Processing then
					// continues with whatever fields were set before the failure.
					Diagnostics.e(TAG, e);
				}
				
				Diagnostics.i(TAG, "itemid=" + mItemId + " description=" + mDescription);

				
				// The folder starts as the alerts bookmark. If the push named a different label, a
				// bookmark with that label replaces it, but only if that bookmark is an alert. For
				// example, fn="Sports" with alerts label "Alerts" looks up "Sports" and keeps the
				// alerts id unless "Sports" is an alert. With no alerts bookmark the id stays "".
				Bookmark bm = GroupDataCache.getInstance().getAlertsBookmark();
				if (bm != null)
				{
					mAlertFolderId = bm.Id;
					if (mFolderName != null && !bm.Label.equals(mFolderName))
					{
						bm = GroupDataCache.getInstance().getBookmarkWithLabel("", mFolderName);
						if (bm != null)
						{
							if (bm.isAlert())
								mAlertFolderId = bm.Id;
						}
					}
				}
				
				// An empty folder id means no refresh is started and no notification is posted.
				if (mAlertFolderId.length() > 0)
				{
					MppRSS ps = new MppRSS(this, mAlertFolderId, true);
					new Thread(ps).start();
					mContext = context;
				}
			}
		}
		

	}

	 
	/**
	 * completionCode is not checked. A notification appears only when the folder and the pushed
	 * item id are both found in ItemsDataCache.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		BookmarkItem bikmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mAlertFolderId);
		if (bikmarkItem != null)
		{
			BaseItem story = bikmarkItem.getItem(mItemId);
			if (story != null)
			{
				Intent nIntent = new Intent(mContext, ItemViewerActivity.class);
				nIntent.putExtra("BOOKMARKID", mAlertFolderId);
				nIntent.putExtra("STORY_ID", mItemId);
				nIntent.putExtra("FROMPUSHMESSAGE", true);
				
				CharSequence tickerText = mDescription;
				CharSequence contentTitle = mTitle;
				CharSequence contentText = story.getTitle();
				
				NotificationManager mNotificationManager = 
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				PendingIntent contentIntent = 
						PendingIntent.getActivity(mContext, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification nfty = new Notification(R.drawable.launch_icon, tickerText, System.currentTimeMillis());
				nfty.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);	
				// The notification id is always 1, so each new push replaces the previous
				// notification.
				mNotificationManager.notify(1, nfty);
			}
		}
		
	}
	/**
	 * The other progress and command callbacks are intentionally no-ops.
	 */
	public void onStartProgress(MppServerBase ps)
	{
		
	}
	public void onCommandCompleted(ISupportSupercall sc)
	{
		
	}
	public void onCommandError(ISupportSupercall sc)
	{

	}
	public void onAccountError(MppServerBase ps)
	{
	}

	/**
	 * A SAX handler that copies push attributes and element text into the outer receiver's fields.
	 */
	private class myXmlHandler extends DefaultHandler
	{
		private StringBuilder 		sbToken = null;
		
		private static final String tagPush= "push";
		private static final String tagItem = "item";
		private static final String tagTitle = "title";
		private static final String tagDescription = "description";
		private static final String fn = "fn";
		private static final String fid = "fid";
		private static final String aid = "aid";

		
		/**
		 * Matching uses the local name. push supplies folder label and feed id, item supplies the
		 * story id, and item, title and description each start a fresh text buffer.
		 */
		public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes)
		{
			if (strippedName.equals(tagPush))
			{
				mFolderName = attributes.getValue(fn);
				Diagnostics.d(TAG, "fn=" + mFolderName);
				mFeedId = attributes.getValue(fid);
				Diagnostics.d(TAG, "fid=" + mFeedId);
			}
			else if (strippedName.equals(tagItem))
			{
				mItemId = attributes.getValue(aid);
				Diagnostics.d(TAG, "aid=" + mItemId);
				sbToken = new StringBuilder();
			}
			else if (strippedName.equals(tagTitle))
			{
				sbToken = new StringBuilder();
			}
			else if (strippedName.equals(tagDescription))
			{
				sbToken = new StringBuilder();
			}
				
		}
		
		/**
		 * Every end tag drops the buffer, and only title and description keep their text. Text
		 * collected directly inside item is discarded.
		 */
		public void endElement(String nsURI, String name, String qName) throws SAXException
		{
			if  (name.equals(tagTitle))
			{
				if (sbToken != null)
				{
					mTitle = sbToken.toString();
					Diagnostics.d(TAG, "title=" + mTitle);
				}
			}
			else if  (name.equals(tagDescription))
			{
				if (sbToken != null)
				{
					mDescription = sbToken.toString();
				}
			}
			sbToken = null;
		}
		
		
		/**
		 * SAX may split an element's text across several calls, so the pieces are appended rather
		 * than assigned.
		 */
		public void characters (char ch[], int start, int length)
		{
			if (sbToken != null)
				sbToken.append(ch, start, length);
		}


	}
	
}
