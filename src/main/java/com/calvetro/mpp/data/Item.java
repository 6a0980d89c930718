/*
 * Contract for a list entry that reports its own id, bookmark, feed, link and class name, and
 * reads and writes itself on a binary stream.
 */
package com.calvetro.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Item
{
	public String getId();
	public String getBookmarkId();
	public String getFeedId();
	public String getItemLink();
	public String getClassName();
	public boolean Serialize(DataOutputStream writer) throws IOException;
	public boolean Deserialize(DataInputStream reader, int version) throws IOException;
}
