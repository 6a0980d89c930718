/*
 * Sends a user's credentials to the auth servlet and turns the XML reply into either a token or an
 * error message. The URL carries only version and branding, while ConstructPOST adds the user name
 * and password to the base POST body. After the request, ProcessResponse parses the reply bytes in
 * data with the inner SAX handler, which writes the token or error text into the shared mResponse
 * and raises isError for an error element. Callers read the outcome from isError and mResponse,
 * since ProcessResponse returns true in every path.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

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

public class MppAuth extends MppServerBase {
	private static final String TAG = "MppAuth";
	
	/**
	 * Credentials captured at construction and sent only in the POST body by ConstructPOST.
	 */
	String mUser;
	String mPassword;
	
	public MppAuth(ISupportProgress progress, String user, String password){
		super(progress);
		mUser = user;
		mPassword = password;
		// SERVLET is appended last in the URL path by ConstructURL, so its trailing "?" starts the
		// query string that the v and br parameters follow.
		SERVLET = "auth?";
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 322;
	}

	@Override
	protected void initialze_proxy() {

	}

	/*Authentication request does not append the password to the url*/
	@Override
	protected String ConstructURL() {
		
		StringBuilder strBuilder = new StringBuilder();

		// The path is built as endpoint, client name, servlet, and each join gets a "/" only when
		// the text so far lacks one, so a configured trailing slash is not doubled.
		strBuilder.append(MppServerBase.getSecureServerEndpoint());

		if(!strBuilder.toString().endsWith("/"))
			strBuilder.append("/");
		
		strBuilder.append(Configuration.getProperty("mpp-client"));
		
		if(!strBuilder.toString().endsWith("/"))
			strBuilder.append("/");

		strBuilder.append(SERVLET);
		
		addParam(strBuilder, "v", Configuration.getMppVersion());

		// Branding is added only when the configured value is non-empty.
		String br = Configuration.getProperty("mpp-branding");
		if(br.length()>0)
			addParam(strBuilder, "br", br);
		
		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		
		// The user and pw pairs follow whatever the base class puts in the body.
		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, "user", mUser);
		addParam(strBuilder, "pw", mPassword);

		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			InputStream stm = null;

			// The GZIPInputStream constructor reads the gzip header at once, so a plain reply
			// fails here with IOException and the raw bytes are parsed instead.
			try {
				stm = new GZIPInputStream(new ByteArrayInputStream(data));
			} catch(IOException ioe) {
				/* The response may not be gzipped */
				stm = new ByteArrayInputStream(data);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();

			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			// External general and parameter entities are turned off so the parser does not fetch
			// outside content named in the reply; a parser lacking these features still goes on to
			// parse.
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				/* parser does not support these features */
			}

			myXmlHandler handler = new myXmlHandler();

			xr.setContentHandler(handler);

			xr.parse(new InputSource(stm));

			// A missing or empty response is reported as the localized auth error with isError
			// set.
			if(!isError && mResponse == null || mResponse.length() == 0) {
				mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
				isError = true;
			}

		} catch (IOException e) {
			Diagnostics.e(TAG, e);
			isError = true;
			mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
			isError = true;
			mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
			isError = true;
			mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
		} catch(Exception e) {
			Diagnostics.e(TAG, e);
			isError = true;
			mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
		}

		return true;
	}
	
	/**
	 * Collects the text of one error or token element at a time; sbValue is non-null only between
	 * that element's start and end tags.
	 */
	private class myXmlHandler extends DefaultHandler {

		private static final String tagError = "error";
		private static final String tagToken = "token";
		
		private boolean inError = false;
		private boolean inToken = false;
		
		StringBuilder sbValue = null;
		
		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) {
			
			// isError is raised as soon as an error element opens, before its text is read.
			if(name.equals(tagError)){
				sbValue = new StringBuilder();
				inError = true;
				isError = true;
			}
			else if(name.equals(tagToken)){
				sbValue = new StringBuilder();
				inToken = true;
			}
		}

		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			// On the end tag the collected text replaces mResponse; if a reply holds both
			// elements, the one closed last wins.
			if(name.equals(tagError)){
				if(sbValue != null)
					mResponse = sbValue.toString();
				
				Diagnostics.e(TAG, "Auth Error:" + mResponse);
				
				inError = false;
				sbValue = null;
			}
			else if(name.equals(tagToken)){
				if(sbValue != null)
					mResponse = sbValue.toString();
				
				Diagnostics.d(TAG, "Auth token received");
				inToken = false;
				sbValue = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text outside error and token elements is ignored.
			if(sbValue != null){
				if(inError){
					sbValue.append(ch, start, length);
				}
				else if(inToken){
					sbValue.append(ch, start, length);
				}
			}
		}
	}
}
