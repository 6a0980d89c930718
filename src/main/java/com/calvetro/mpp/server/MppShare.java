/*
 * Sends a request to the servlet given at construction, using only the base URL and POST
 * parameters, then reads the gzip-compressed XML reply. ProcessResponse parses data with an inner
 * SAX handler that copies the text of a message or error element into mResponse. An error element,
 * like a parse failure, also sets isError, which callers read through isResponeError.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.debug.Diagnostics;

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

/**
 * Sends a share request to the server and reads the message or error in the reply.
 * 
 * 
 */
public class MppShare extends MppServerBase {

	
	private final static String TAG = "MppShare";

	/**
	 * The servlet string is placed directly after the client path, and the first parameter follows
	 * it with a leading &.
	 */
	public MppShare(ISupportProgress progress, String servlet) {
		super(progress);
		SERVLET = servlet;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
	
	public int getCallId() {
		return 310;
	}

	protected void initialze_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		return "" + super.ConstructPOST();
	}

	/**
	 * The base Process calls this only after it has read a non-empty reply into data. It returns
	 * true even when parsing fails and leaves the failure to isError.
	 */
	public boolean ProcessResponse() throws EOFException {
		DefaultHandler handler;

		try {
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);

			/* Set up XML parsing */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			handler = new myXmlHandler();
			xr.setContentHandler(handler);

			/* Parse the xml-data from our InputStream */
			xr.parse(new InputSource(gs));

		} catch (IOException e) {
			isError = true;
			Diagnostics.e(TAG, e);

		} catch (SAXException e) {
			isError = true;
			Diagnostics.e(TAG, e);

		} catch (ParserConfigurationException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		}

		return true;
	}

	private class myXmlHandler extends DefaultHandler {
		private static final String tagMessage = "message";
		private static final String tagError = "error";

		private boolean inMessage = false;
		private boolean inError = false;

		StringBuilder message;
		StringBuilder error;

		public myXmlHandler() {
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			if (name.equals(tagMessage)) {
				inMessage = true;
				message = new StringBuilder();
			} else if (name.equals(tagError)) {
				inError = true;
				// An error element marks the whole request as failed, even if a message element is
				// also present.
				isError = true;
				error = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			// Whichever of message or error closes last sets mResponse.
			if (name.equals(tagMessage) && message != null) {
				mResponse = message.toString();
			}
			if (name.equals(tagError) && error != null) {
				mResponse = error.toString();
				Diagnostics.d(TAG, error.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text for one element can arrive over several calls, so it is appended rather than
			// assigned.
			if (inMessage) {
				message.append(ch, start, length);
			}
			if (inError) {
				error.append(ch, start, length);
			}
		}
	}
}
