package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;

import com.calvetro.mpp.controller.ActivityController;
import com.calvetro.mpp.data.Constants;
import com.calvetro.mpp.debug.Diagnostics;

/**
 * Hosts the controller named by the ACTIVITYCONTROLLER extra, in the layout LAYOUT_ID (none
 * when -1, the controller then builds its own UI).
 */
public class GenericActivity extends BaseActivity {
	private static final String TAG = "GenericActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Without the LAYOUT_ID extra this is -1, so no layout is set.
		setActivityLayoutId(intent.getIntExtra(Constants.EXTRA_LAYOUT_ID, -1));
		// Must be set before super.onCreate, which shows the layout and starts the controller.
		setActivityController(createController(intent.getStringExtra(Constants.EXTRA_ACTIVITYCONTROLLER)));

		// BaseActivity shows the layout, then hands the controller its onCreate.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the controller through its public no-argument constructor; null when the class
	 * cannot be made.
	 */
	static ActivityController createController(String className) {
		ActivityController controller = null;
		try {
			// A null name, an unknown class, a class without a no-argument constructor, or one
			// that is not an ActivityController all throw. They are caught below and give null.
			controller = (ActivityController)Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Diagnostics.e(TAG, "Cannot create controller " + className);
			Diagnostics.e(TAG, e);
		}
		return controller;
	}
}
