/*
 * Holds a feed's identity, link, token and flag settings on top of Group, and writes and reads
 * them as a fixed sequence of UTF strings and booleans through ISerializable. Serialize writes
 * only the newer layout, so Deserialize must be given the version the data was written with in
 * order to choose the matching read order. A separate string map holds per-feed attributes that
 * these methods do not persist.
 */
package com.calvetro.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class Feed extends Group implements ISerializable {
	
	private String LongName = "";
	public String SubjectId = "";
	public String Link = "";
	public String Web = "";
	private String Token = "";
	public String BookmarkId = "";
	public boolean Subscribed = false;
	private boolean bExact = false;
	private boolean bDefault = false;
	private boolean bFromParent = false;
	private boolean bBrowseable = false;
	private boolean bHeadline = false;
	public byte[] ImageBytes = null;
	public int ImageByteCount = 0;
	
	private HashMap<String, String> feedAttributes = new HashMap<String, String>();
	
	public Feed() {
		super();
	}
	
	public Feed(String id, String title) {
		super();
		this.Id = id;
		this.Label = title;
	}
	
	public void setBookmarkId(String bookmarkId) {
		this.BookmarkId = bookmarkId;
	}
	
	public void setExact(boolean bExact) {
		this.bExact = bExact;
	}
	
	public boolean isExact() {
		return bExact;
	}
	
	public void setHeadline(boolean bHeadline) {
		this.bHeadline = bHeadline;
	}
	
	public boolean isHeadline() {
		return this.bHeadline;
	}

	public String getToken() {
		return Token;
	}
	
	public void setToken(String token) {
		// A null token is ignored and the field keeps its previous value (empty by default), so
		// writeUTF in Serialize is not handed null from this field.
		if (token != null) {
			this.Token = token;
		}
	}
	
	public boolean isBrowseable() {
		return bBrowseable;
	}
	
	public void setBrowseable(boolean bBrowseable) {
		this.bBrowseable = bBrowseable;
	}
	
	public boolean isDefault() {
		return bDefault;
	}
	
	public void setDefault(boolean bDefault) {
		this.bDefault = bDefault;
	}
	
	public boolean fromParentAccount() {
		return bFromParent;
	}
	
	public void setFromParentAccount(boolean bool) {
		this.bFromParent = bool;
	}
	
	/**
	 * For example, bookmark "b1" with label "News" prints as "Bookmark:b1  Feed:News".
	 */
	public String toString() {
		return "Bookmark:" + BookmarkId + "  Feed:" + Label;
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		
		// Data before version 80 holds extra strings and stores the exact flag as text, where only
		// "true" counts as set. It has no headline flag, so bHeadline keeps whatever value it held
		// before.
		if (version < 80) {
			this.Id = reader.readUTF();
			this.LongName = reader.readUTF();
			this.Label = reader.readUTF();
			// Read and dropped only so the fields that follow line up with the stream.
			reader.readUTF();
			String exact = reader.readUTF();
			bExact = exact.equals("true");
			reader.readUTF();
			this.Link = reader.readUTF();
			this.Web = reader.readUTF();
			this.Token = reader.readUTF();
			reader.readUTF();
			this.BookmarkId = reader.readUTF();
			// The attribute string goes to setAttribute, and Serialize writes attrs back out in
			// this same position.
			this.setAttribute(reader.readUTF());
			bDefault = reader.readBoolean();
			bFromParent = reader.readBoolean();
			bBrowseable = reader.readBoolean();
		} else {
			// This read order mirrors Serialize exactly, and the two must change together.
			this.Id = reader.readUTF();
			this.LongName = reader.readUTF();
			this.Label = reader.readUTF();
			this.Link = reader.readUTF();
			this.Web = reader.readUTF();
			this.Token = reader.readUTF();
			this.BookmarkId = reader.readUTF();
			this.setAttribute(reader.readUTF());
			bExact = reader.readBoolean();
			bDefault = reader.readBoolean();
			bFromParent = reader.readBoolean();
			bBrowseable = reader.readBoolean();
			bHeadline = reader.readBoolean();
		}
		
		// Returns true whenever it returns at all; a short or broken stream shows up as an
		// IOException from the reads.
		return true;
	}
	
	public boolean Serialize(DataOutputStream writer) throws IOException {
		writer.writeUTF(this.Id);
		writer.writeUTF(this.LongName);
		writer.writeUTF(this.Label);
		writer.writeUTF(this.Link);
		writer.writeUTF(this.Web);
		writer.writeUTF(this.Token);
		writer.writeUTF(this.BookmarkId);
		writer.writeUTF(this.attrs);
		writer.writeBoolean(bExact);
		writer.writeBoolean(bDefault);
		writer.writeBoolean(bFromParent);
		writer.writeBoolean(bBrowseable);
		writer.writeBoolean(bHeadline);
		
		return true;
	}
	
	/**
	 * Returns null for a name that was never set.
	 */
	public String getFeedAttribute(String attr_name) {
		return feedAttributes.get(attr_name);
	}
	
	public void setFeedAttribute(String attr_name, String attr_value) {
		feedAttributes.put(attr_name, attr_value);
	}
}
