/*
 * Holds a subject id with raw image bytes and a byte count; both constructors start with no bytes,
 * zero count, and default the id to empty.
 */
package com.calvetro.mpp.data;

import android.graphics.Bitmap;

public class SubjectMetaData 
{
	public SubjectMetaData()
	{
		Id = "";
		image = null;
		ImageBytes =null;
		ImageByteCount = 0;
	}
	
	public SubjectMetaData( String id )
	{
		Id = id;
		image = null;
		ImageBytes = null;
		ImageByteCount = 0;
	}
	
	public String Id;
    public byte[] ImageBytes;
    public int ImageByteCount;
    private Bitmap image;
    
    public Bitmap getImage()
    {
    	if ( image== null )
    	{
    		
    	}
    	return null;
    }

}
