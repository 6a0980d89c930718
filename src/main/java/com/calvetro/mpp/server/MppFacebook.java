/*
 * Builds and parses one request to the facebook? servlet in one of three modes set by the perms
 * and key arguments: a perms query, a key query, or a post of the stored session with optional
 * url, title, msg and tn fields. ConstructURL marks the mode with a perms or key parameter, and
 * ConstructPOST adds the session fields only when both values are 0. ProcessResponse reads the
 * reply as gzip or plain XML. Its handler fills mResponse from message or error text and mFBUrl
 * from a facebookauth element.
 */
package com.calvetro.mpp.server;

import android.os.Build;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppFacebook extends MppServerBase {
	private static final String TAG = "MppFacebook";
	private static final String SESSION = "sess";
	private static final String TITLE = "title";
	private static final String URL = "url";
	private static final String MESSAGE = "msg";
	private static final String TN = "tn";
	private static final String PERMS = "perms";
	private static final String KEY = "key";

	/**
	 * mKey and mPerms select the mode: with both 0 the call is a post, with mPerms 1 it is a perms
	 * query, and with mKey 1 it is a key query.
	 */
	private int mKey = 0;
	private int mPerms = 0;
	private String mSession = "";
	private String mTitle = "";
	private String mUrl = "";
	private String mMessage = "";
	private String mTn = "";
	/**
	 * Filled from the url attribute of a facebookauth element in the reply; it stays empty if no
	 * such element arrives and becomes null if the element lacks that attribute.
	 */
	private String mFBUrl = "";

	public MppFacebook(ISupportProgress iProgress, int perms, int key, String msg, String url, String title, String tn) {
		super(iProgress);
		SERVLET = "facebook?";
		mKey = key;
		mPerms = perms;
		// The post fields and the session are read only in post mode, so for perms or key queries
		// they keep their empty defaults and ConstructPOST sends none of them.
		if(mPerms+mKey==0) {
			mTitle = title;
			mMessage = msg;
			mTn = tn;
			mUrl = url;
			mSession = AppSettings.getInstance().getFBSession();
		}
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	/**
	 * mPerms is checked first, so perms=1 with key=1 still gives 320; the post id 308 applies only
	 * when neither flag is 1.
	 */
	public int getCallId() {
		if(mPerms==1) return 320;
		if(mKey==1) return 321;
		return 308;
	}

	@Override
	protected void initialze_proxy() {
	}

	@Override
	protected String ConstructURL() {

		StringBuilder strBuilder = new StringBuilder();

		// url (or host) and the service to call
		strBuilder.append(getServerEndpoint());

		// if the getServerEndpoint() does not end with '/', append it
		if(!strBuilder.toString().endsWith("/")) strBuilder.append("/");
		strBuilder.append(SERVLET);

		// required param for all calls
		addParam( strBuilder, "device", Build.MODEL);
		String br = Configuration.getProperty("mpp-branding");
		// The br parameter is left out entirely when no branding is configured rather than sent
		// empty.
		if(br.length()>0)
			addParam( strBuilder, "br", br);
		addParam( strBuilder, "pl", "and");

		addParam( strBuilder, "user", AppSettings.getInstance().getUser());

		addParam( strBuilder, "dist", AppSettings.getInstance().getDistribution());

		if(mPerms==1) addParam( strBuilder, PERMS, "1");
		else if(mKey==1) addParam( strBuilder, KEY, "1");

		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		// The extra fields go out only in post mode and only with a non-empty session; without a
		// session even a post carries just the base parameters, and each optional field is skipped
		// when null or empty.
		if((mPerms+mKey==0) && (mSession!=null) && (mSession.length()>0)) {

			addParam(strBuilder, SESSION, mSession);
			if((mUrl!=null)&&(mUrl.length()>0)) addParam(strBuilder, URL, mUrl);
			if((mTitle!=null)&&(mTitle.length()>0)) addParam(strBuilder, TITLE, mTitle);
			if((mMessage!=null)&&(mMessage.length()>0)) addParam(strBuilder, MESSAGE, mMessage);
			if((mTn!=null)&&(mTn.length()>0)) addParam(strBuilder, TN, mTn);
		}
		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse () throws EOFException {
		try{
			InputStream stm;

			try {
				// The GZIPInputStream constructor reads the gzip header right away, so a plain XML
				// reply fails here and not later during parsing.
				stm = new GZIPInputStream(new ByteArrayInputStream(data));
			}
			catch (IOException gzip_e) {
				// if the response is not gzip, then just try the raw xml stream
				stm = new ByteArrayInputStream(data);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));
		}
		catch (IOException e) { isError = true; Diagnostics.e(TAG, e);  }
		catch (SAXException e) { isError = true; Diagnostics.e(TAG, e); }
		catch (ParserConfigurationException e) { isError = true; Diagnostics.e(TAG, e); }
		catch (Exception e) { isError = true; Diagnostics.e(TAG, e); }
		// Parse and I/O failures only set isError and are logged; the method still returns true,
		// so callers must read isError to learn the outcome.
		return true;
	}

	private class myXmlHandler extends DefaultHandler {

		private static final String tagError = "error";
		private static final String tagFacebookauth = "facebookauth";
		private static final String tagMessage = "message";

		private boolean inMessage = false;
		StringBuilder message;

		private boolean inError = false;
		StringBuilder error;

		public myXmlHandler() {
		}

		public void startElement(String uri, String name, String qName,
				Attributes atts) {

			if (name.equals(tagMessage)) {
				inMessage = true;
				message = new StringBuilder();
			}
			else if (name.equals(tagError)) {
				inError = true;
				// isError is raised at the opening error tag, so even an empty error element marks
				// the call as failed.
				isError = true;
				error = new StringBuilder();
			}
			else if (name.equals(tagFacebookauth)) {
				mFBUrl = atts.getValue(URL);
			}
		}

		public void endElement(String uri, String name, String qName)
				throws SAXException {

			if (name.equals(tagMessage)) {
				if(message!=null) mResponse = message.toString();
			}
			else if (name.equals(tagError)) {
				if(error!=null) {
					Diagnostics.e(TAG, error.toString());
					mResponse = error.toString();
				}
			}
		}

		public void characters(char ch[], int start, int length) {
			if (inMessage)
				message.append(ch, start, length);
			else if (inError)
				error.append(ch, start, length);
		}
	}

	public void setFBUrl(String url) { 	mFBUrl = url; }
	public String getFBUrl() { 	return mFBUrl; }

}
