package com.calvetro.mpp;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.UpgradeManager;
import com.calvetro.mpp.ironman.R;

/**
 * Home: the app-wide navigator over the root folder. Until an account exists and the terms are
 * accepted (when the configuration asks for them) it hands over to AccountSetup, which comes
 * back here.
 */
public class ContentListActivity extends BaseItemListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When handing over, this finishes and returns before setupNavigator, so mNavigator stays
		// null. The null checks in onPostCreate and onResume rely on that.
		if ((Configuration.termsConditionsLaunchEnabled() && AppSettings.getInstance().getTermsConditionsAccepted() == false)
				|| AppSettings.getInstance().getUser().equals("")) {
			startActivity(new Intent(this, AccountSetup.class));
			finish();
			return;
		}

		setupNavigator(savedInstanceState, AppSettings.getInstance().navigator_layout(), false, "");
		// This is null only on a fresh start, not when the system recreates the activity, so a
		// rotation does not reset the session counts.
		if (savedInstanceState == null) {
			// a new session: the interstitial between stories starts counting again
			AdvertisingCache.resetSessionValues();
			AdvertisingCache.getInstance().requestInterstitialAd();
		}
		// A search launched onto home is shown straight away.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
			showSearch(getIntent().getStringExtra(SearchManager.QUERY));
		if (UpgradeManager.getInstance().isUpgradeCheckTime())
			UpgradeManager.getInstance().checkForUpgrades();
	}

	/**
	 * A new session's start is reported once onStart has started the event log: Flurry logs it as
	 * "launchapp", Calnenix, which leaves that name out, takes the app's name as its application start.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mNavigator is null when onCreate handed over to AccountSetup; no launch is logged then.
		if (savedInstanceState == null && mNavigator != null)
			EventLog.trackEvent(AppSettings.getInstance().flurry_partnerid().length() > 0 ? "launchapp" : getString(R.string.app_name));
	}

	/**
	 * An upgrade the last check found for this version is shown at most once a day, a required
	 * one every time and without a way to dismiss it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// This is checked on every resume, so the nag also shows when coming back from other
		// screens.
		if (mNavigator != null && UpgradeManager.getInstance().isUpgradeNagTime()) {
			UpgradeManager.UpgradeItem upgrade = UpgradeManager.getInstance().getUpgradeItem();
			Dialog dialog = new Dialog(this);
			dialog.setTitle(upgrade.isRequiredUpgrade() ? R.string.update_req_title : R.string.update_avail_title);
			dialog.setContentView(R.layout.upgrade_activity);
			// A required upgrade cannot be closed with back.
			dialog.setCancelable(!upgrade.isRequiredUpgrade());
			((TextView)dialog.findViewById(R.id.upgrade_text)).setText(upgrade.getUpgradeMessage());
			dialog.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UpgradeManager.getInstance().performUpgrade(ContentListActivity.this);
				}
			});
			dialog.show();
		}
	}
}
