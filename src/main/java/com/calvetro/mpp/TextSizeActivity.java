/*
 * Lets the user pick the article text size from a single-choice list built from two parallel
 * string-array resources: display labels and numeric sizes. Each row shows its label drawn at its
 * own size next to a radio button, and the size stored in AppSettings starts selected. Tapping a
 * row moves the one selection. OK saves the chosen size to AppSettings and returns its position,
 * while Cancel saves nothing. The caller can replace both button labels by passing string resource
 * ids as intent extras.
 */
package com.calvetro.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.BaseCustomListAdapter;

/**
 * TextSizeActivity provides UI to select desired text size to display in Article View.
 *
 * Intent arguments: PositiveButtonText, NegativeButtonText
 *                  post Intent message: RESULT_OK and the results parameters:  SelectedItemPosition
 *                                                                             SelectedButton
 * 
 */
public class TextSizeActivity extends Activity {
    /**
     * Extra keys shared with the caller: the first two are written into the result Intent, the
     * last two are read from the launching Intent.
     */
    private static final String SELECTEDITEMPOSITION = "SelectedItemPosition";
    private static final String SELECTEDBUTTON = "SelectedButton";
    private static final String POSITIVEBUTTONTEXT = "PositiveButtonText";
    private static final String NEGATIVEBUTTONTEXT = "NegativeButtonText";
	
    private SingleChoiceAdapter mAdapter;

    /**
     * OnClickListener for OK button
     */
    View.OnClickListener mOnClickOK = new View.OnClickListener() {
    	public void onClick(View v) {
    		// The position is that of the first row whose mSelected flag is set.
    		int selPosition = mAdapter.getSelectedItemPosition();
    		SingleChoiceItem item = (SingleChoiceItem)mAdapter.getItem(selPosition);
    		// The setting is written before the result is set, so the new size is stored even if
    		// the caller ignores the result.
    		AppSettings.getInstance().setTextSize(item.mFontSize);
    		
    		Intent intent = new Intent();
		    intent.putExtra( SELECTEDITEMPOSITION, selPosition );
		    // SelectedButton is 0 for OK and 1 for Cancel; both paths report RESULT_OK, so callers
		    // must read this extra to tell them apart.
		    intent.putExtra( SELECTEDBUTTON, 0);
		    setResult( android.app.Activity.RESULT_OK, intent );					
		    finish();
    	}
    };
    
    /**
     * OnClickListener for Cancel button
     */
    View.OnClickListener mOnClickCancel = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent();
		    intent.putExtra( SELECTEDBUTTON, 1);
		    setResult( android.app.Activity.RESULT_OK, intent );					
		    finish();
    	}
    }; 	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView adds content, otherwise the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.singlechoice_activity);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setText(R.string.article_text_size);

        // set up the list
        ListView list = (ListView) findViewById(R.id.content);
        mAdapter = new SingleChoiceAdapter(this);
        
        //get the font size that need to show selected
        mAdapter.setSelectedFontSize(AppSettings.getInstance().getTextSize());
	        
		// get the text string from the calling intent, if any
        int btnTextId = getIntent().getIntExtra(POSITIVEBUTTONTEXT,0);
        Button btnOk = (Button)findViewById(R.id.ok_btn);
        if (btnTextId != 0) btnOk.setText(btnTextId);
        btnOk.setOnClickListener(mOnClickOK);
        
        btnTextId = getIntent().getIntExtra(NEGATIVEBUTTONTEXT,0);
        Button btnCancel = (Button)findViewById(R.id.cancel_btn);
        if (btnTextId != 0) btnCancel.setText(btnTextId);        
        btnCancel.setOnClickListener(mOnClickCancel); 
        list.setOnItemClickListener(myOnClickListener);
        list.setAdapter(mAdapter);
        
    }

    AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() {
    	
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SingleChoiceItem item = (SingleChoiceItem)mAdapter.getItem(position);
            // Tapping the row that is already selected changes nothing and skips a list refresh.
            if (!item.mSelected)
            	mAdapter.setSelectedItem(item);
        }
    };

    /**
	 * The SingleChoiceAdapter class implements the adapter for the single-choice list.
	 */
    class SingleChoiceAdapter extends BaseCustomListAdapter {
        private final Context mContext;

        public SingleChoiceAdapter(Context context) {
            mContext = context;
            // The two arrays are paired by index, and the loop runs over the size values, so each
            // size needs a label at the same index; for example a value string "14" becomes 14.0f
            // through Float.parseFloat.
            String[] sz = mContext.getResources().getStringArray(R.array.select_text_size);
            String[] fsze = mContext.getResources().getStringArray(R.array.select_text_size_values);
 
            if(fsze != null){
	            for (int i = 0; i < fsze.length; i++) {
		            addItem(sz[i], Float.parseFloat(fsze[i]));
	            }
            }
        }
        public void addItem(String value, float fsize) {
            mItems.add(new SingleChoiceItem(value, false, fsize));
        }

        /**
         * Sets mSelected on every item whose size equals fsize and clears it on the rest; with
         * items sized 12, 16 and 20 and fsize 16, only the second ends up selected.
         */
        public void setSelectedFontSize(float fsize) {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
                SingleChoiceItem item = (SingleChoiceItem)mItems.get(i);
                if( item.mFontSize == fsize)
                	item.mSelected = true;
                else	 
                	item.mSelected = false;
            }
            onChanged();
        }
        
        public int getSelectedItemPosition() {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
                SingleChoiceItem item = (SingleChoiceItem)mItems.get(i);
                if (item.mSelected) return i;
            }
            return -1;
        }
        
        /**
         * Clearing every flag before setting the given one keeps at most one row selected; item
         * must be one of this adapter's own items, or no listed row ends up selected.
         */
        public void setSelectedItem(SingleChoiceItem item) {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
            	((SingleChoiceItem)mItems.get(i)).mSelected = false;
            }
            item.mSelected = true;
            onChanged();
        }  
        
		/**
		 * Every row uses the same layout, so getView can reuse any recycled convertView.
		 */
		public int getItemViewType(int index) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}
		
		/**
		 * A recycled view is rebound in full (text, size and checked state all come from the
		 * item), so nothing from the row it showed before remains.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SingleChoiceItem item = (SingleChoiceItem) getItem(position);
            View newView;
            if (convertView != null)
                newView = convertView;
            else
    			newView = LayoutInflater.from(mContext).inflate(R.layout.singlechoice_item, null);
			TextView tv = (TextView) newView.findViewById(R.id.singlechoice_item_text);
			tv.setText(item.mValue);
			// TextView.setTextSize(float) takes scaled pixels, so each label previews the size it
			// stands for.
			tv.setTextSize(item.mFontSize);
			
            RadioButton bv = (RadioButton) newView.findViewById(R.id.singlechoice_item_btn);
            bv.setChecked(item.mSelected);
         	
			return newView;
		}   
    }
    
    /**
	 * The SingleChoiceItem class implements a single item in the single choice list.
	 */
    class SingleChoiceItem {
    	public String mValue;
    	public boolean mSelected;
    	/**
    	 * Parsed from the values array and compared exactly against the stored text size.
    	 */
    	public float mFontSize = 0f;
     	
        public SingleChoiceItem(String value, boolean selected, float fsize) {
            mValue = value;
            mSelected = selected;
            mFontSize = fsize;
        }
    }
}
