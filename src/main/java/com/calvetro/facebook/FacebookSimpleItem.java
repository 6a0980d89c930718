/*
 * Holds a Facebook entity's name and id, filled either from JSON by parseJSON or from a stream by
 * Deserialize. Serialize writes name then id, and Deserialize reads them in the same order, so the
 * two must change together.
 */
package com.calvetro.facebook;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Represents basic facebook item
 * 
 * 
 */
public class FacebookSimpleItem {

	protected String name;
	protected String id;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * writeUTF throws NullPointerException on a null string, so name and id must be set first.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException {

		// write objects to stream

		writer.writeUTF(name);
		writer.writeUTF(id);

		return true;
	}

	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {

		// read objects from stream

		name = reader.readUTF();
		id = reader.readUTF();

		return true;
	}

	public void parseJSON(final JSONObject fromObject) {
		// Missing or non-string keys give empty strings, not null.
		id = FacebookUtil.getJSONString(fromObject, FacebookUtil.ID);
		name = FacebookUtil.getJSONString(fromObject, FacebookUtil.NAME);
	}

	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
	
}
