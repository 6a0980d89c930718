package com.calvetro.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Objects written to and read from cache files as binary streams.
 */
public interface ISerializable
{
	// Read in all object members.
	public boolean Deserialize(DataInputStream reader, int version) throws IOException;
	
	// Write all object members.
	public boolean Serialize(DataOutputStream writer) throws IOException;
}
