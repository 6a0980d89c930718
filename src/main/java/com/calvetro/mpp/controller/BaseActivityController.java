/*
 * Gives empty defaults for both the activity callbacks and the server-progress callbacks, so a
 * concrete controller overrides only the hooks it needs. The activity handed to onCreate is kept,
 * and every helper that reaches resources, views, intents and system services goes through it. The
 * only default that does work is onHandleCheckStateData, which adjusts fixed ads when a subclass
 * reports a bookmark id.
 */
package com.calvetro.mpp.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.server.MppServerBase;

public class BaseActivityController implements ActivityController, ISupportProgress {
	//variables
	private BaseActivity mActivity = null;
	/**
	 * The Handler is created when the controller is constructed, so it posts to the looper of the
	 * constructing thread. Constructing the controller on a thread without a looper throws.
	 */
	protected Handler mHandler = new Handler();
	
	//helper
	protected BaseActivity getActivity () { return mActivity; }
	/**
	 * Null by default, which makes onHandleCheckStateData skip the ad adjustment; a subclass
	 * returns an id to turn the adjustment on.
	 */
	protected String getBookmarkId() { return null; }
	
	//access to activity functions
	protected Context getContext() { return mActivity; }
	/**
	 * These helpers dereference mActivity, which stays null until onCreate runs, so calling them
	 * earlier throws NullPointerException.
	 */
	protected Resources getResources() { return mActivity.getResources(); }
	protected Intent getIntent() { return mActivity.getIntent(); }
	protected View findViewById(int id) { return mActivity.findViewById(id); }
	protected Object getSystemService(String name) { return mActivity.getSystemService(name); }
	
	//inherited functions
	
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		mActivity = activity;
	}
	
	public void onStart() {
		
	}
	
	public void onResume() {
	}

	public void onPause() {
		
	}
	
	public void onStop() {
		
	}
	
	public void onDestroy() {
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
	
	public Dialog onCreateDialog(int id) {
		return null;
	}
	
	public boolean onPrepareDialog(int id, Dialog dialog) {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public boolean onIsNavButtonEnabled(int id, View contentview) {
		return false;
	}

	/**
	 * Always returns true; the ad adjustment happens only when getBookmarkId yields a non-null id.
	 */
	public boolean onHandleCheckStateData() {
		String bID = getBookmarkId();
		if (bID != null)
			getActivity().adjustFixedAds(bID);
		
		return true;
	}

	public void onStartProgress(MppServerBase ps) {
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode) {
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onAccountError(MppServerBase ps) {
	}
}
