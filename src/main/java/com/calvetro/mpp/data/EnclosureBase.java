/*
 * Base enclosure holding the story id, bookmark id, type, URL, content and numeric id, all of
 * which default to empty strings or zero. Serialize writes the id, type, URL and content in that
 * order, and Deserialize reads them back the same way, so subclasses must add their own data only
 * after calling super.
 */
package com.calvetro.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class EnclosureBase
{
	protected String ItemId = "";
	protected String Bookmark = "";
	
	protected String Type = "";
	protected String Content = "";
	protected String Url = "";
	protected Object mTag = null;
	
	protected int id = 0; 

	public EnclosureBase()
	{
	}
	
	/**
	 * A null argument leaves the empty-string default in place.
	 */
	public EnclosureBase(String type, String url, String storyid)
	{
		if (storyid != null)
			ItemId = storyid;
		if (type != null)
			Type = type;
		if (url != null)
			Url = url;
	}
	
	public EnclosureBase(String type, String url, String content, String storyid, String bmid)
	{
		if (storyid != null)
			ItemId = storyid;
		if (bmid != null)
			Bookmark = bmid;
		if (type != null)
			Type = type;
		if (url != null)
			Url = url;
		if (content != null)
			Content = content;
	}

	@Override
	public String toString()
	{
		return "Enclosure id=" + id + " ItemId=" + ItemId; 
	}
	
	/**
	 * Counts characters, not encoded bytes.
	 */
	public int sizeof()
	{
		int size_in_bytes = 0;
		if (Content != null)
			size_in_bytes += Content.length();
		if (Url != null)
			size_in_bytes += Url.length();
		return size_in_bytes;
	}
	
	public void setType(String type)
	{
		Type = type;
	}
	
	public String getItemId()
	{
		return ItemId;
	}
	
	public void setItemId(String id)
	{
		ItemId = id;
	}
	
	public void setBookmark(String bmid)
	{
		Bookmark = bmid;
	}
	
	public int getID()
	{
		return id;
	}
	
	public void setID(int idx)
	{
		id = idx;
	}
	
	public void setContent(String content)
	{
		Content = content;
	}
	
	public String getContent()
	{
		return Content;
	}
	
	public void setUrl(String url)
	{
		Url = url;
	}

	public String getUrl()
	{
		return Url;
	}
	
	public String getType()
	{
		return Type;
	}

	public Object getTag()
	{
		return mTag;
	}
	
	public void setTag(Object obj)
	{
		mTag = obj;
	}
	
	/**
	 * ItemId, Bookmark and the tag are not part of the stream, so they keep their current values
	 * after reading.
	 */
	public void Deserialize(DataInputStream reader, int version) throws IOException 
	{
		id = reader.readInt();
		Type = reader.readUTF();
		Url = reader.readUTF();
		Content = reader.readUTF();
	}

	public void Serialize(DataOutputStream writer) throws IOException 
	{
		writer.writeInt(id);
		writer.writeUTF(Type);
		writer.writeUTF(Url);
		writer.writeUTF(Content);
	}
}
