/*
 * Requests a new account from the create? servlet, sending an empty user, password and email. It
 * also sends the device id and its hash, the parent catalog, the phone number, branding and an
 * optional recreate flag. ProcessResponse expects a gzip XML reply and saves its username and
 * password elements into AppSettings as each closes. It then starts background MppRSS or
 * MppCatalog threads, and because these start only after parsing ends, the credentials are stored
 * before either thread runs. ClearUserData separately wipes the stored credentials and cached
 * content.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase {
	private static final String TAG = "MppNewUser";

	private static final String RECREATE = "recreate";
	private static final String CELL = "cell";
	private static final String PW = "password";
	private static final String USER = "username";
	private static final String CLIENT = "client";
	private static final String PARENT = "parent";
	private static final String EMAIL = "email";
	private static final String UNIQUE = "unique";
	private static final String HASH = "hash";
	private static final String POPULATE = "populate";

	// Used to know whether or not we should refresh the content immediately
	boolean mUpdateContent = false;

	// Used to know if we should recreate the account
	boolean mRecreate = false;

	/**
	 * bUpdateContent starts an RSS refresh after parsing. bRecreate both adds recreate=1 to the
	 * POST and switches the follow-up fetch from MppCatalog to MppRSS.
	 */
	public MppNewUser (ISupportProgress iProgress, boolean bUpdateContent, boolean bRecreate) {
		super(iProgress);
		SERVLET="create?";
		mUpdateContent = bUpdateContent;
		mRecreate = bRecreate;
		mRetryCount = 2;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 305;
	}

	@Override
	protected void initialze_proxy() {
	}

	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, USER, "");
		addParam(strBuilder, PW, "");
		String br = Configuration.getProperty("mpp-branding");
		if(br.length()>0)
			addParam(strBuilder, CLIENT, br);
		addParam(strBuilder, PARENT, Configuration.getParentCatalog());
		addParam(strBuilder, EMAIL, "");
		addParam(strBuilder, UNIQUE, Configuration.getDeviceID());
		addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getDeviceID()));
		addParam(strBuilder, POPULATE, "1");
		addParam(strBuilder, CELL, Configuration.getPhoneNumber());

		// recreate=1 is sent when either the configuration or the constructor asks for it;
		// otherwise the parameter is left out.
		if (Configuration.accountRecreate() || mRecreate) {
			addParam(strBuilder, RECREATE, "1");
		}

		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {

			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			// Unlike the other handlers, there is no plain-XML fallback here; a response that is
			// not gzip ends in the IOException handler as an error, and no fetches are started.
			GZIPInputStream gs = new GZIPInputStream(stm);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler); 
			xr.parse(new InputSource(gs)); 

			// This refresh runs whenever mUpdateContent is set, regardless of the favorites branch
			// below. With both mUpdateContent and mRecreate set, two MppRSS threads can start.
			if(mUpdateContent) {
				MppRSS rss = new MppRSS(mProgress, null, true);
				new Thread(rss).start();
			}

			// Only fetch the catalog when favorites usage is neither "always" nor "never"
			String favorites = Configuration.edit_favorites_usage();
			if (!favorites.equals("always") && !favorites.equals("never")) {
				// Set the catalog expired flag to false
				AppSettings.getInstance().setCatalogExpired(false);
				// If we need to recreate the account, do this
				if (mRecreate) {
					MppRSS rss = new MppRSS(mProgress, true);
					new Thread(rss).start();
				}
				else {
					// Retrieve the catalog to populate the group data cache
					MppCatalog cattok = new MppCatalog(mProgress, true);
					new Thread(cattok).start();
				}
			}
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
			isError = true;
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
			isError = true;
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
			isError = true;
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
			isError = true;
		}
		// The result reflects the outcome: false when any exception was caught here or isError was
		// already set.
		return !isError;
	}

	private class myXmlHandler extends DefaultHandler {

		private static final String tagUserName = "username";
		private static final String tagPassword = "password";
		private static final String tagDup = "dup";
		
		private boolean inUserName = false;
		StringBuilder username;

		private boolean inPassword = false;
		StringBuilder password;

		public myXmlHandler() {
		}

		public void startElement(String uri, String name, String qName,
				Attributes atts) {
			if (name.equals(tagUserName)) {
				inUserName = true;
				username = new StringBuilder();
				// A dup attribute of exactly "1" marks the account as already existing; a missing
				// or different value leaves that setting untouched.
				String value = atts.getValue(tagDup);
				if(value==null);
				else if(value.equals("1")) AppSettings.getInstance().setAccountExists(true);
			}
			else if (name.equals(tagPassword)) {
				password = new StringBuilder();
				inPassword = true;
			}
		}

		public void endElement(String uri, String name, String qName)
				throws SAXException {

			if (name.equals(tagUserName)) {
				if(username!=null)
					AppSettings.getInstance().setUser(username.toString());
				inUserName = false;
				Diagnostics.d(TAG, "User");
			}
			else if (name.equals(tagPassword)) {
				if(password!=null)
					AppSettings.getInstance().setPassword(password.toString());
				Diagnostics.d(TAG, "End Password");
				inPassword = false;
			}
		}

		/**
		 * Text goes to the builder whose flag is set; both flags drop at their closing tags, so
		 * text between elements is ignored.
		 */
		public void characters(char ch[], int start, int length) {

			if (inUserName)
				username.append(ch, start, length);
			else if (inPassword)
				password.append(ch, start, length);
		}
	}

	/** Clear existing user info.
	*/
	public void ClearUserData() {
		// Credentials and the root token are blanked first. Then the token and bookmark caches are
		// cleared, all items are marked stale and the cached files on the SD card are removed.
		AppSettings.getInstance().setUser("");
		AppSettings.getInstance().setPassword("");
		AppSettings.getInstance().setRootToken("");

		GroupDataCache.getInstance().clearTokens();
		GroupDataCache.getInstance().clearBookmarks();
		ItemsDataCache.getInstance().markAllStale();
		CacheFileTool.clearSDcard();
	}

}
