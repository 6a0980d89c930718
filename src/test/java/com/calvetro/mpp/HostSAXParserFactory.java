package com.calvetro.mpp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX reader hands local names to the handlers, the JVM's does so only
 * when namespace-aware. The tests' JVM gets this factory (surefire sets it as
 * javax.xml.parsers.SAXParserFactory), so the app's handlers read elements as on a device.
 */
public class HostSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance takes the JDK's built-in factory, not the system property, so it cannot
	 * return this class again and recurse.
	 */
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public HostSAXParserFactory() {
		// Namespace-aware parsers fill in localName, which the app's handlers read.
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	/**
	 * Features go to the wrapped factory, so they apply to the parsers it makes.
	 */
	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
