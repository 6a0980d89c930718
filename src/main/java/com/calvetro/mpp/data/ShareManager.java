package com.calvetro.mpp.data;

import com.calvetro.mpp.common.ISupportShare;

import java.util.ArrayList;

public class ShareManager 
{
    private static ShareManager _SingleInstance = null; 
        
    private ArrayList<ISupportShare> mShareEntries = null;
    
    /**
     * Get Singleton
     * 
     * @return Single instance of ShareManager
     */
    public static ShareManager getInstance()
    {
        if (_SingleInstance == null)
        {
           _SingleInstance = new ShareManager();  
        }
        
        return _SingleInstance;
    }

    /**
     * Register share entry to be used in shared menu
     * 
     * Entry will only be registered if action is different from already-existing entries
     * 
     * @param entryToRegister
     */
    public void registerShareEntry(ISupportShare entryToRegister)
    {
        if (entryToRegister != null)
        {
        	// Do we need to create a share entry list?
        	if (mShareEntries == null)
        	{
        		mShareEntries = new ArrayList<ISupportShare>(); 
        	}
        	
        	// Do not add duplicate action shares to same list
        	boolean bFound = false;
        	for (ISupportShare share : mShareEntries)
        	{
        		if (share.getAction() == entryToRegister.getAction())
        		{
        			bFound = true;
        			break;
        		}
        	}
        	
        	if (!bFound)
        	{
        		mShareEntries.add(entryToRegister);
        	}
        }    	
    }
    
    /**
     * Get number of share items in list
     */
    public int getShareItemsCount()
    {
    	int count = 0;
    	if (mShareEntries != null)
    	{
    		count = mShareEntries.size();
    	}
    	
    	return count;
    }
    
    /**
     * Get share item by index
     */
    public ISupportShare getShareItemByIndex(int index)
    {
    	ISupportShare item = null;
    	// A negative index is not checked here and would make ArrayList.get throw; an index past
    	// the end returns null.
    	if (mShareEntries != null && index < mShareEntries.size())
		{
			item = mShareEntries.get(index);
		}
    	
    	return item; 
    }
}
