/*
 * Shared base for the update-servlet calls. The constructor points SERVLET at "update?", the class
 * holds the parameter names its subclasses post, and ConstructPOST adds the stored auth token and
 * password to the parent's POST body.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;

public abstract class MppRSSBase  extends MppServerBase {
	public MppRSSBase(ISupportProgress iProgress) {
		super(iProgress);
		SERVLET = "update?";		
	}
	
	// commands
	static final String ADD = "add";
	static final String REMOVE = "rm";
	static final String ADDTYPE = "typeadd";
	static final String REMOVETYPE = "typerm";
	static final String REPLACETYPE = "typerepl";
	static final String TOKENS = "tokens";
	
	// misc
	static final String AUTH_T = "auth_t";
	static final String REMAIN = "remain";
	static final String NOITEMS = "noitems";
	
	// action add types
	static final String FAVFEED = "favfeed";

	static final String TYPEFEED = "feed";
	static final String TYPESTOCK = "stock";
	static final String TYPESEARCH = "search";

	// control
	static final String MAXITEMS = "maxitems";
	static final String MAXSIZE = "maxsize";
	
	@Override
	public int getCallId(){
		return 300;
	}
	
	@Override
	protected void initialze_proxy() {
		//nothing to initialize here
	}
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		
		// auth_t is posted only when the stored token is non-empty, while pw is posted every time,
		// even when empty.
		String auth_t = AppSettings.getInstance().getAuthToken();
		if (auth_t.length() > 0) {
			addParam(strBuilder, AUTH_T, auth_t);
		}
		
		String pw= AppSettings.getInstance().getPassword();
		addParam(strBuilder, "pw", pw);

		return strBuilder.toString();
	}
}
