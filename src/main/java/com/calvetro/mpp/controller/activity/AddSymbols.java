/*
 * Lets the user add comma-separated stock symbols to a bookmark and reports any that were not
 * found. The Add click normalizes the input, counts the symbols and sends them with MppRSSStocks
 * on a new thread. On completion, an MppRSS refresh starts and mFinishedProgressTask is posted to
 * the UI thread. That task closes the screen with a count toast when nothing was invalid;
 * otherwise it puts the invalid symbols back in the edit box and subtracts them from the running
 * count, so the user can correct them and resend.
 */
package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSStocks;
import com.calvetro.mpp.server.MppServerBase;

public class AddSymbols extends BaseActivityController {
	/**
	 * Running total of accepted symbols across attempts: it grows before each send and shrinks by
	 * the invalid ones when the reply arrives.
	 */
	private int nSymbolsAdded = 0;
	private String mBookmarkId = "";
	private String mInvalidSymbols = "";
    
	OnClickListener mOnClickAdd = new OnClickListener() {
		public void onClick(View v) {
			EditText symbols = (EditText) findViewById(R.id.stock_symbols);
			// Upper-cases the input and strips every space, so " aapl, msft " becomes "AAPL,MSFT"
			// and splits into 2 symbols.
			String addsymbols = symbols.getText().toString().toUpperCase().trim().replace(" ", "");
			

			if (addsymbols.length() > 0) {
				String[] sym_array = addsymbols.split(",");
				nSymbolsAdded+=sym_array.length;
				MppRSSStocks ps = new MppRSSStocks(AddSymbols.this, mBookmarkId);
				ps.addStocksItem(addsymbols);
				new Thread(ps).start();
			}
		}
    };
    
	OnClickListener mOnClickHelp = new OnClickListener() {
		public void onClick(View v) {
			Intent intent= new Intent(getContext(), GenericActivity.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
			intent.putExtra("LAYOUT_ID", R.layout.webview_activity);
			intent.putExtra("WebViewUrl", Configuration.getProperty("add_symbol_help_url"));
			getActivity().startActivity(intent);
		}
    };

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");

		Button button = (Button) findViewById(R.id.stock_add);
		if (button != null)
			button.setOnClickListener(mOnClickAdd);
		
       // With no help URL, the help button is hidden and the Add button switches to wrap-content
       // width, with no weight and 50-pixel side padding.
       if (Configuration.getProperty("add_symbol_help_url").equals("")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 0;
            button.setPadding(50, 0, 50, 0);
            button.setLayoutParams(params);
			Button button2 = (Button) findViewById(R.id.stock_help);
        	button2.setVisibility(View.GONE);
        } else {
			button = (Button) findViewById(R.id.stock_help);
			if (button != null)
				button.setOnClickListener(mOnClickHelp);
		}
      
		// The spinner starts hidden and is shown only once a stock request starts.
		ProgressBar progress = (ProgressBar) findViewById(R.id.stock_progress);
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	@Override
	public void onStartProgress(MppServerBase ps) {
		if (ps instanceof MppRSSStocks)
			getActivity().runOnUiThread(mStartProgressTask);
	}
	
	private final Runnable mStartProgressTask = new Runnable() {
		public void run() {
			ProgressBar progress = (ProgressBar) findViewById(R.id.stock_progress);
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
			
			TextView message = (TextView) findViewById(R.id.stock_message);
			if (message != null) {
				message.setText(R.string.retrievingquotes);
				message.setTextColor(Color.WHITE);
			}
		}		
	};
	
	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// Only the stock reply updates the screen; the feed refresh's start and end are ignored.
		if (!(ps instanceof MppRSSStocks))
			return;
		MppRSS  mb = new MppRSS(this, false);
		new Thread(mb).start();
		// Read here on the callback's thread and used by mFinishedProgressTask on the UI thread.
		mInvalidSymbols = ((MppRSSStocks) ps).getInvalidStocks();
		getActivity().runOnUiThread(mFinishedProgressTask);
	}
	
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			
			// all symbols are valid
			if (mInvalidSymbols.length() == 0) {
				String message = String.format(getResources().getText(R.string.symbolsadded).toString(), nSymbolsAdded);
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			} else {
				ProgressBar progress = (ProgressBar) findViewById(R.id.stock_progress);
				if (progress != null)
					progress.setVisibility(View.GONE);
				
				TextView message = (TextView) findViewById(R.id.stock_message);
				if (message != null) {
					message.setText(R.string.symbolnotfound);
					message.setTextColor(0xffff0000);
				}
				EditText symbols = (EditText) findViewById(R.id.stock_symbols);
				symbols.setText(mInvalidSymbols);
				
				// Example: entering "AAPL,XXX" adds 2, a reply listing "XXX" takes 1 away to leave
				// 1, and resending one corrected symbol brings the count in the toast to 2.
				String[] sym_array = mInvalidSymbols.split(",");
				nSymbolsAdded -= sym_array.length;
			}
		}		
	};		
}
