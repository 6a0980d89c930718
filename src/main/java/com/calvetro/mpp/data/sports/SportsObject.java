/*
 * Base class that keeps a lazily created map of SportsProperty objects keyed by formal name, with
 * an ID taken from the "id" attribute or, failing that, the "id" property. Getters return an empty
 * string for absent properties, so subclasses can compare results without null checks. setProperty
 * ignores null names or values, removes an existing property when given an empty value, updates an
 * existing one in place, and otherwise creates one with ID 0. The dirty flag is set by updates,
 * removals and creations and is never cleared here.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;

public class SportsObject {
	
	public static final String MINUTE = "'";
	public static final String MINUTE_PLUS = "' +";

	public static final String id = "id";

	private HashMap<String, SportsProperty> 	properties = null;
	private boolean 	bDirty = false;
	private String 	ID = "";								// unique ID for object, falls back to property "id"
	
	public SportsObject() {
	}
	
	public SportsObject(Attributes atts) {
		if (atts != null) {
			// May become null if the attribute is missing; getID then falls back to the property.
			ID = atts.getValue(id);
		}
	}

	/***	Properties for any SportsObject	*******************************************************/
	public String getID() {
		// without an ID from the attributes, read it from the "id" property
		if (ID == null || ID.length() == 0) {
			ID = getPropertyValue(id);
		}
		return ID;
	}

	public String getPropertyValue(String name) {
		return (properties != null && properties.containsKey(name) ? properties.get(name).mvalue : "");
	}
	
	public String getPropertyValue(int id) {
		SportsProperty prop = getProperty(id);
		return (prop != null ? prop.mvalue : "");
	}
	
	public int getPropertyValueInt(String name) {
		return Utils.ParseInteger(getPropertyValue(name));
	}
	
	public SportsProperty getProperty(String name) {
		return (properties != null && properties.containsKey(name) ? properties.get(name) : null);
	}

	/**
	 * Scans all properties for a numeric ID; properties made by setProperty all carry ID 0, so a
	 * lookup for 0 returns whichever of them the HashMap iterates first.
	 */
	public SportsProperty getProperty(int id) {

		SportsProperty prop;
		
		if (properties != null){
			Set<String> set = properties.keySet();
			Iterator<String> itr = set.iterator();  
			while(itr.hasNext()){  
			    String name = itr.next();
			    prop = properties.get(name);
			    if (prop.ID == id) {
			    	return prop;
			    }
			}
		}
		return null;
	}
	
	/**
	 * An empty value for a name not yet stored is dropped without creating anything or marking the
	 * object dirty.
	 */
	public void setProperty(String name, String value) {
		
		if (name != null && value != null) {
			if (properties == null) {
				properties = new HashMap<>();
			}
			if(properties.containsKey(name)){
				SportsProperty property = properties.get(name);
				if (value.equals("")) {
					removeProperty (property);
				}
				else {
					property.mvalue = value;
				}
				setDirty();
			}
			else {
				if (!value.equals("")) {
					createProperty(0/* no property ID */, name, value);
				}
			}
		}
	}
	
	/**
	 * Keeps the first property stored under a formal name and ignores later ones, and unlike
	 * createProperty it does not set the dirty flag.
	 */
	public void addProperty(SportsProperty prop) {
		
		if (prop != null) {
			if (properties == null) {
				properties = new HashMap<>();
			}
		
			if (!properties.containsKey(prop.mformal_name)) {
				properties.put(prop.mformal_name, prop);
			}
		}
	}

	public void removeProperty(SportsProperty prop) {
		
		if (properties == null) {
			Diagnostics.e("SportsObject", "properties == null");
		}
		else {
			properties.remove(prop.mformal_name);
		}
	}

	/**
	 * Replaces any property already stored under the same name and always marks the object dirty.
	 */
	public SportsProperty createProperty(int id, String name, String value) {
		
		if (properties == null) {
			properties = new HashMap<>();
		}
		SportsProperty property = new SportsProperty(id, name, value);
		properties.put(name, property);
		setDirty();
		return property;
	}

	public boolean isDirty() {
		return bDirty;
	}
	
	public void setDirty() {
		bDirty = true;
	}
}
