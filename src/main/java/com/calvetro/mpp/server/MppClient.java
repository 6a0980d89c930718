/*
 * Reports client name-value pairs to the client servlet: setClientParam collects them in a map,
 * ConstructURL appends each one to the base URL, and ConstructPOST adds the stored password to the
 * base body.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.data.AppSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MppClient extends MppServerBase {
	private static final String TAG = "MppClient";

	/**
	 * Setting a name twice keeps only the last value, and HashMap gives no fixed order, so the
	 * parameters may appear in any order in the URL.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	
	public MppClient(){
		super(null);
		
		SERVLET = "client?";
	}
	
	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 327;
	}

	public void setClientParam(String name, String value){
		params.put(name, value);
	}
	
	@Override
	protected String ConstructURL() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructURL());
		
		Set<String> set = params.keySet();
		Iterator<String> itr = set.iterator();
		
		while (itr.hasNext()){
			String name = itr.next();
			String value = params.get(name);
			addParam(strBuilder, name, value);
		}
		
		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(super.ConstructPOST());
		
		addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());

		return strBuilder.toString();
	}
}
