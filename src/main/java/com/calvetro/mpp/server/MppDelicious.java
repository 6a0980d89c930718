/*
 * Sends either a bookmark to the Delicious service or a credential check through the delicious
 * servlet, chosen by the constructor. The item constructor reads the stored Delicious user and
 * password, while the verify constructor takes them as arguments and leaves dItem null, so
 * ConstructPOST reads item fields only when mVerify is false.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.DeliciousItem;

public class MppDelicious extends MppShare {

	private static final String lTAG = "MppDelicious";

	private static final String SERVLET = "delicious?";

	private static final String VERIFY = "test";

	private static final String TITLE = "title";

	private static final String NOREPLACE = "noreplace";

	private static final String NOTES = "notes";

	private static final String NOSHARE = "noshare";

	/**
	 * TAG here is the "tag" parameter name; the log tag is lTAG.
	 */
	private static final String TAG = "tag";

	private static final String DATE = "date";

	private static final String dpw = "dpw";

	private static final String URL = "url";

	private static final String duser = "duser";

	DeliciousItem dItem;

	private final boolean mVerify;

	private final String mUser, mPassword;

	public MppDelicious(ISupportProgress mProgress, DeliciousItem item) {
		super(mProgress, SERVLET);
		dItem = item;
		mVerify=false;
		mUser = AppSettings.getInstance().getDUser();
		mPassword = AppSettings.getInstance().getDPassword();
	}

	public MppDelicious(ISupportProgress mProgress, String userName, String password) {
		super(mProgress, SERVLET);
		mVerify=true;
		mUser = userName;
		mPassword = password;
	}

	@Override
	protected String TAG() {
		return lTAG;
	}

	@Override
	public int getCallId() {
		return 309;
	}

	@Override
	protected void initialze_proxy() {

	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(super.ConstructPOST());

			addParam(strBuilder, duser, mUser);
			addParam(strBuilder, dpw, mPassword);

		// A check sends only test=1 with the credentials; a share also sends title, url, date,
		// tag, notes and noreplace=1.
		if (mVerify) {
			addParam(strBuilder, VERIFY, "1");
		} else {
			addParam(strBuilder, TITLE, dItem.title);
			addParam(strBuilder, URL, dItem.url);
			addParam(strBuilder, DATE, dItem.date);
			addParam(strBuilder, TAG, dItem.tag);

			// noshare is added only when share is 1, and then carries that value.
			if (dItem.share == 1) {
				addParam(strBuilder, NOSHARE, "" + dItem.share);
			}

			addParam(strBuilder, NOTES, dItem.note);
			addParam(strBuilder, NOREPLACE, "1");
		}
		return strBuilder.toString();
	}
}
