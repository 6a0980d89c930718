/*
 * Implements SAX Attributes over name/value pairs added by hand, so code that expects parser
 * attributes can be given built values. attrList keeps insertion order for index lookups, and
 * attrMap serves name lookups. Only names and values are stored: types and URIs are null, and
 * getIndex returns 0.
 */
package com.calvetro.mpp.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class saxAttributesWrapper implements Attributes {
	
	private HashMap<String, String> attrMap = new HashMap<String, String>();
	private ArrayList<Attr> attrList = new ArrayList<Attr>();

	public saxAttributesWrapper() {}

	/**
	 * The first value for a key wins. For example, setAttribute("a","1") then
	 * setAttribute("a","2") leaves getValue("a") as "1" and getLength() as 1.
	 */
	public void setAttribute(String key, String value) {
		if (!attrMap.containsKey(key)) {
			Attr attr = new Attr();
			attr.name = key;
			attr.value = value;
			attrMap.put(key, value);
			attrList.add(attr);
		}
	}

    // for internal use 
	class Attr {
		String name; 
		String value;
	}
	
	/* Do nothing - not required */
	@Override
	public int getIndex(String qName) {		
		return 0;
	}

	@Override
	public int getIndex(String uri, String localName) {
		return 0;
	}

	@Override
	public int getLength() {
		return attrList.size();
	}

	@Override
	public String getLocalName(int index) {		
		// Only the upper bound is checked, so a negative index throws IndexOutOfBoundsException.
		// Local and qualified names both return the stored name.
		return index < attrList.size() ? attrList.get(index).name : null;
	}

	@Override
	public String getQName(int index) {
		return index < attrList.size() ? attrList.get(index).name : null;
	}

	@Override
	public String getType(int index) {
		return null;
	}

	@Override
	public String getType(String qName) {
		return null;
	}

	@Override
	public String getType(String uri, String localName) {
		return null;
	}

	@Override
	public String getURI(int index) {
		return null;
	}

	@Override
	public String getValue(int index) {
		return index < attrList.size() ? attrList.get(index).value : null;
	}

	@Override
	public String getValue(String qName) {
		return attrMap.containsKey(qName) ? attrMap.get(qName) : null;
	}

	@Override
	public String getValue(String uri, String localName) {
		// The uri is ignored; lookup is by localName alone.
		return attrMap.containsKey(localName) ? attrMap.get(localName) : null;
	}
}
