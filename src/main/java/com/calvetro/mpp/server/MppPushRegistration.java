/*
 * Registers or removes a push pin with the pushreg? servlet. The POST carries the auth token when
 * one is stored, the password, the action add or delete, and the pin. The reply is read as gzip or
 * plain XML, and only its message text is logged; nothing from it is stored.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.data.AppSettings;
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

public class MppPushRegistration extends MppServerBase {
	private static final String TAG = "MppPushRegistration";

	protected static final String ACTION = "action";
	protected static final String ACTION_ADD = "add";
	protected static final String ACTION_DELETE = "delete";
	protected static final String PIN = "pin";

	private String mAction = ACTION_ADD;
	private String mPin = "";

	public MppPushRegistration(String pin, boolean bDelete) {
		super(null);
		SERVLET = "pushreg?";
		// Any call that does not ask for deletion registers the pin, since mAction starts as add.
		if (bDelete) {
			mAction = ACTION_DELETE;
		}
		mPin = pin;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		String auth_t = AppSettings.getInstance().getAuthToken();
		// auth_t is omitted rather than sent empty when no token is stored.
		if(auth_t.length() > 0)
			addParam( strBuilder, "auth_t", auth_t);
		addParam( strBuilder, "pw", AppSettings.getInstance().getPassword());

		addParam(strBuilder, ACTION, mAction);
		addParam(strBuilder, PIN, mPin);

		return strBuilder.toString();
	}

	@Override
	public int getCallId() {
		return 325;
	}

	@Override
	protected void initialze_proxy() {
	}

	@Override
	public boolean ProcessResponse () throws EOFException {
		try{
			InputStream stm;

			try {
				stm = new GZIPInputStream(new ByteArrayInputStream(data));
			}
			catch (IOException gzip_e) {
				stm = new ByteArrayInputStream(data);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));
		}
		catch (IOException e) { Diagnostics.e(TAG, e); }
		catch (SAXException e) { Diagnostics.e(TAG, e); }
		catch (ParserConfigurationException e) { Diagnostics.e(TAG, e); }
		catch (Exception e) { Diagnostics.e(TAG, e); }
		// Failures are logged without setting isError, and the method returns true in every case.
		return true;
	}

	private class myXmlHandler extends DefaultHandler {

		private static final String tagMessage = "message";

		private StringBuilder sbToken = null;

		public myXmlHandler()  {
		}

	  public void startElement (String uri, String name,
					  String qName, Attributes atts)  {

			if (name.equals(tagMessage)) {
				sbToken = new StringBuilder();
			}
    }

    public void endElement(String uri, String name, String qName) throws SAXException {

			if (name.equals(tagMessage)) {
				if (sbToken!=null) {
					Diagnostics.d(TAG,("message = " + sbToken.toString()));
				}
			}
			// sbToken is cleared at every closing tag. For <message>ok<b>x</b>y</message> the
			// builder is dropped at </b>, so nothing is logged for that message.
			sbToken = null;
    }

    public void characters (char ch[], int start, int length) {

			// Text is collected only while a builder exists, that is between a message start tag
			// and the next closing tag.
			if (sbToken!=null)
				sbToken.append(ch, start, length);
		}
	}
}
