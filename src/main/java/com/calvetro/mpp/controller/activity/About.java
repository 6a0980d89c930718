/*
 * Runs the About screen. It fills a text view with version, build branch, account, device model
 * and distribution, and shows content-licence and terms buttons that open a web page in a
 * dialog-style activity. A long press on the splash view opens dialog 107, whose Yes button flips
 * diagnostics and then rebuilds the text and the usage button. updateUsageButtonState and
 * updateText read the diagnostics state every time they run, which is why both are called again
 * after the toggle.
 */
package com.calvetro.mpp.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class About extends BaseActivityController {
	/**
	 * Returning true consumes the long press, so no ordinary click fires after it.
	 */
	OnLongClickListener mOnLongClick = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			getActivity().showDialog(107);
			return true;
		}
    };
    
	OnClickListener mOnClickContent = new OnClickListener() {
		public void onClick(View v) {
			// Both link listeners open GenericDialog and name the Web controller by its class
			// string, passing the layout, title resource and URL as extras. Only the title and the
			// source of the URL differ between them.
			Intent intent= new Intent(getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
			intent.putExtra("LAYOUT_ID", R.layout.webview_dialog); 
			intent.putExtra("DialogTitleId", R.string.content_licenses); 
			intent.putExtra("WebViewUrl", Configuration.getContentLiscenseLink());
			getActivity().startActivity(intent);

		}
    };
    
	OnClickListener mOnClickTerms = new OnClickListener() {
		public void onClick(View v) {
			Intent intent= new Intent(getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
			intent.putExtra("LAYOUT_ID", R.layout.webview_dialog); 
			intent.putExtra("DialogTitleId", R.string.terms_conditions); 
			intent.putExtra("WebViewUrl", AppSettings.getInstance().getTermsConditionsLink());
			getActivity().startActivity(intent);

		}
    };
    
	OnClickListener mOnClickUsage = new OnClickListener() {
		public void onClick(View v) {
			Utils.SendUsage(getContext());
		}
    };
    
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		
		// With the setting off, both link buttons are hidden outright. With it on, each button
		// shows only if its link is non-empty, and the terms text is made visible.
		if (AppSettings.getInstance().getTermsConditionsAboutEnabled()) {
			Button contentButton = (Button)activity.findViewById(R.id.content_btn);
			if (Configuration.getContentLiscenseLink().length() == 0) contentButton.setVisibility(View.GONE);
			else contentButton.setOnClickListener(mOnClickContent);
	
			Button termsButton = (Button)activity.findViewById(R.id.terms_btn);
			if (AppSettings.getInstance().getTermsConditionsLink().length() == 0) termsButton.setVisibility(View.GONE);
			else termsButton.setOnClickListener(mOnClickTerms);
			
			activity.findViewById(R.id.termstext).setVisibility(View.VISIBLE);
		}
		else {
			activity.findViewById(R.id.content_btn).setVisibility(View.GONE);
			activity.findViewById(R.id.terms_btn).setVisibility(View.GONE);
		}
		
		activity.findViewById(R.id.splash).setOnLongClickListener(mOnLongClick);
		updateUsageButtonState();		
		updateText();
	}
	
	/**
	 * Adds a Data Usage button only when no child of the button bar carries the tag "DATA", and
	 * removes the tagged one when diagnostic flag 6 is off, so repeated calls do not duplicate the
	 * button.
	 */
	private void updateUsageButtonState() {
		LinearLayout buttonBar = (LinearLayout)getActivity().findViewById(R.id.button_bar);
		int count = buttonBar.getChildCount();
		boolean usageButtonExists = false;
		
		View btn = null;
		// After the loop, btn is the tagged button if one was found, because the break stops
		// there; otherwise it is the last child or null. Only the found case reaches removeView
		// below.
		for (int i = 0; i < count; i++) {
			btn = buttonBar.getChildAt(i);
			Object tag = btn.getTag();
			if (tag != null) {
				if (tag.equals("DATA")) {
					usageButtonExists = true;
					break;
				}
			}
		}

		if (Diagnostics.getInstance().isEnabled(6)) {
			if (usageButtonExists == false) {
				Button usageBtn = new Button(getContext());
				// A width of 0 with weight 1 makes the new button share the bar's width with the
				// other weighted children.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				buttonBar.addView(usageBtn, params);
				usageBtn.setOnClickListener(mOnClickUsage);
				usageBtn.setText("Data Usage");
				usageBtn.setTag("DATA");
			}
		} else {
			if (usageButtonExists)
				buttonBar.removeView(btn);
		}
	}
	
	/**
	 * Rebuilds the account_info text on each call. The first line is the version label, a space
	 * and the version name, followed by a space and the environment only when the environment is
	 * non-empty; version 2.1 with environment QA ends in "2.1 QA".
	 */
	private void updateText() {
		String envir = Configuration.getEnvironment();
		StringBuilder builder = new StringBuilder();
		
		TextView content = 
			(TextView)getActivity().findViewById(R.id.account_info);
		builder.append(getContext().getString(R.string.version));
		builder.append(" "); 
		builder.append(Configuration.getVersionName());
		if (envir.length() != 0) {
			builder.append(" "); 
			builder.append(envir); 			
		}
		builder.append("\n");

		builder.append("Branch: " + Configuration.getShortBuildLocation());
		builder.append("\n");

		builder.append(getContext().getString(R.string.account));
		builder.append(" "); 
		builder.append(AppSettings.getInstance().getUser());
		builder.append("\n");
		
		builder.append(getContext().getString(R.string.device));
		builder.append(" "); 
		builder.append(Build.MODEL);
		builder.append("\n");
		builder.append("dist"); builder.append(" "); 
		builder.append(AppSettings.getInstance().getDistribution());
		builder.append("\n");

		// Session data usage is appended only when diagnostic flag 6 is on, the same flag that
		// controls the usage button.
		if (Diagnostics.getInstance().isEnabled(6)) {
			builder.append("\n");
			builder.append("Data Used since launch ");
			builder.append(MppServerBase.getSessionUsage());
		}
		
		// With diagnostics on, each configuration property and each supported behavior that has a
		// non-empty value is added as its own "key=value" row under aboutList, outside the main
		// text.
		if (Diagnostics.getInstance().isEnabled() ) {
			builder.append("\n");
			builder.append("Android properties.xml/client.config");
			builder.append("\n");

			LinearLayout layout = 
				(LinearLayout)getActivity().findViewById(R.id.aboutList);
			// The keys are copied into a list and sorted, so the rows appear in String sort order
			// whatever order the property set returns.
			Iterator<String> itr = Configuration.getPropertySet().iterator();
			ArrayList<String> sortedKeys = new ArrayList<String>();
			while (itr.hasNext()) {
				sortedKeys.add( itr.next() );
			}
			Collections.sort(sortedKeys);
			itr = sortedKeys.iterator();
		    while (itr.hasNext()) {
		    	String key = itr.next();
		    	String keyValue = Configuration.getProperty(key);
		    	if ((keyValue != null) && (keyValue.length() > 0)) {
		    		TextView keyLabel = new TextView(getContext());
		    		keyLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
		    		keyLabel.setText(key + "=" + keyValue);
		    		layout.addView(keyLabel);
		    	}
		    }

		    String[] behaviors = AppSettings.getInstance().getBehaviorsSupported();
		    TextView behaviorsLabel = new TextView(getContext());
		    behaviorsLabel.setText("Behaviors found:");
		    behaviorsLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
		    layout.addView(behaviorsLabel);
		    for (String behavior : behaviors) {
		    	String behaviorValue = AppSettings.getInstance().getBehavior(getContext(), behavior);
		    	if ((behaviorValue != null) && (behaviorValue.length() > 0)) {
		    		TextView keyLabel = new TextView(getContext());
		    		keyLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
		    		keyLabel.setText(behavior + "=" + behaviorValue);
		    		layout.addView(keyLabel);
		    	}
		    }

		}

		content.setText(builder.toString());
	}
	
	/**
	 * Builds only dialog 107; any other id gets null.
	 */
	public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 107: {
            	View textEntryView = LayoutInflater.from(getContext()).inflate(R.layout.simple_white_text, null);
            	TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
	        	if (Diagnostics.getInstance().isEnabled())
	        		tView.setText("Disable application diagnostics?");
	        	else
	        		tView.setText("Enable application diagnostics?");
            	
            	dialog = new AlertDialog.Builder(getContext())
                	.setTitle("Diagnostics")
                	.setIcon(android.R.drawable.ic_dialog_info)
                	.setView(textEntryView)
                	.setPositiveButton("Yes",
                		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Toggles diagnostics, then re-runs updateText and
								// updateUsageButtonState so the screen matches the new state
								// before the dialog closes.
								Diagnostics.getInstance().setEnabled(!Diagnostics.getInstance().isEnabled(), true);
								updateText();
								updateUsageButtonState();
								dialog.dismiss();
							}
				
						})
                	.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
                    })
                	.create(); 
            	break;
            }
        }
        
        return dialog;
    }
}
