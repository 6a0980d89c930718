/*
 * Orders items newest first by timestamp; equal timestamps compare as zero.
 */
package com.calvetro.mpp.data;

import java.util.Comparator;

public class StoryComparator implements Comparator<BaseItem> 
{

	public int compare(BaseItem object1, BaseItem object2) 
	{
        int i = 0;
        
        // Order descending(backwards) by date
        if(object1.getTimestampLong() < object2.getTimestampLong())
        {
            // Example: timestamps 5 and 9 give 1, so the item stamped 9 sorts first.
            i = 1;
        } 
        else if( object1.getTimestampLong() > object2.getTimestampLong()) 
        {
            i = -1;
        } 
              
        return i;
	}
}
