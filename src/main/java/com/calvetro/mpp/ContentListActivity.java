package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;

/**
 * Home: the app-wide navigator over the root folder. Until an account exists and the terms are
 * accepted (when the configuration asks for them) it hands over to AccountSetup, which comes
 * back here.
 */
public class ContentListActivity extends BaseItemListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((Configuration.termsConditionsLaunchEnabled() && AppSettings.getInstance().getTermsConditionsAccepted() == false)
				|| AppSettings.getInstance().getUser().equals("")) {
			startActivity(new Intent(this, AccountSetup.class));
			finish();
			return;
		}

		setupNavigator(savedInstanceState, AppSettings.getInstance().navigator_layout(), false, "");
	}
}
