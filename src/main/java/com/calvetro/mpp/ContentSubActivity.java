package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Constants;

/**
 * A folder opened from home: BOOKMARKID names it, NAVIGATOR its navigator number (the app-wide
 * one when absent) and SUBNAVIGATOR whether it is shown as a sub navigator (default true).
 */
public class ContentSubActivity extends BaseItemListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String bookmarkId = intent.getStringExtra(Constants.EXTRA_BOOKMARKID);
		// A missing extra becomes an empty id, as home passes, so setupNavigator never gets null.
		if (bookmarkId == null)
			bookmarkId = "";
		int navigator = intent.getIntExtra(Constants.EXTRA_NAVIGATOR, AppSettings.getInstance().navigator_layout());
		// Without the extra, the folder is shown as a sub navigator.
		boolean isSubNavigator = intent.getBooleanExtra(Constants.EXTRA_SUBNAVIGATOR, true);

		setupNavigator(savedInstanceState, navigator, isSubNavigator, bookmarkId);
	}
}
