package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;

import com.calvetro.mpp.data.Constants;

/**
 * Dialog-themed host of the controller named by the ACTIVITYCONTROLLER extra, in the layout
 * LAYOUT_ID (none when -1), titled from the DialogTitleId string id when one is given.
 */
public class GenericDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		setActivityLayoutId(intent.getIntExtra(Constants.EXTRA_LAYOUT_ID, -1));
		// This uses the same factory as GenericActivity, so a bad name gives a null controller
		// here too.
		setActivityController(GenericActivity.createController(intent.getStringExtra(Constants.EXTRA_ACTIVITYCONTROLLER)));

		// Titled before the controller runs, so a controller may still set its own title.
		int titleId = intent.getIntExtra("DialogTitleId", 0);
		// The default 0 leaves the theme's title; only positive ids are used.
		if (titleId > 0)
			setTitle(titleId);

		super.onCreate(savedInstanceState);
	}
}
