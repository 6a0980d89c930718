/*
 * Declares the callbacks a separate object must supply to act as an activity's behaviour: the
 * Android lifecycle, key, state-saving, options and context menu, dialog and activity-result
 * hooks. onCreate also receives the BaseActivity it is attached to. Two extra hooks cover
 * navigation-button enablement and state-data checking.
 */
package com.calvetro.mpp.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calvetro.mpp.BaseActivity;

public interface ActivityController {
	/**
	 * Keep the activity passed here, because none of the other callbacks carries an activity
	 * reference.
	 */
	public void onCreate(BaseActivity activity, Bundle savedInstanceState);
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
	public boolean onKeyDown(int keyCode, KeyEvent event);
	public void onSaveInstanceState(Bundle outState);
	public void onRestoreInstanceState(Bundle savedInstanceState);
	public boolean onCreateOptionsMenu(Menu menu);
	public boolean onPrepareOptionsMenu(Menu menu);
	public boolean onOptionsItemSelected(MenuItem item);
	public boolean onContextItemSelected(MenuItem item);
	public Dialog onCreateDialog(int id);
	public boolean onPrepareDialog(int id, Dialog dialog);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public boolean onIsNavButtonEnabled(int id, View contentview);
	public boolean onHandleCheckStateData();
}
