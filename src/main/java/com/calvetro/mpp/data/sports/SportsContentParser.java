package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.data.ContentParser;
import com.calvetro.mpp.data.ParsedContentListener;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.SportsmlHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses SportsML bytes through a SportsmlHandler that reports to the listener; all failures are
 * logged and never thrown to the caller.
 */
public class SportsContentParser implements ContentParser {
	private static final String TAG = "SportsContentParser";
	
	public void parse(byte[] data, ParsedContentListener l) {
		try {
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser(); 
	            
			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			
			/* Refuse external entities in downloaded content. */
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Diagnostics.e(TAG, e);
			}
			
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			SportsmlHandler handler = getSportsmlHandler(l);
			xr.setContentHandler(handler);
	           
			/* Parse the xml-data from the content bytes. */
			xr.parse(new InputSource(stm));
			/* Parsing has finished. */
					
			stm.close();
				
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			/* Display any Errors to the Logcat. */
			Diagnostics.e(TAG, e);
					
		} 	
	}
	
	/*
	 * Returns the sport code for the downloaded content.
	 */
	protected int getSportsCode() {
		return 0;
	}
	
	/**
	 * Override point for a sport-specific handler; by default it is built with getSportsCode.
	 */
	protected SportsmlHandler getSportsmlHandler(ParsedContentListener l) {
		return new SportsmlHandler(getSportsCode(), l);
	}
}
