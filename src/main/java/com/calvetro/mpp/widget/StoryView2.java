/*
 * StoryView2 shows one story as a title, timestamp, author line, article image and an HTML body in
 * a WebView, with a radio bar that switches the body between abstract and full text. initialize
 * fills the widgets and then renders the abstract through onCheckedChangeListener. That listener
 * fills the color and script placeholders in the HTMLBegin template, appends the chosen text and
 * loads the page. Image arrival from an Enclosure and the finish of server call 316 reach the
 * widgets through Runnables run on the UI thread. The flag mViewInitialized decides whether a tab
 * change is reported to mStory as a view.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.JavaScriptInterface;
import com.calvetro.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.Date;

public class StoryView2 extends StoryView implements Enclosure.ImageReadyListener {
    /**
     * Bundle key written only when the full story tab is checked, so a missing key reads as false
     * and the abstract tab stays selected.
     */
    private static final String SAVED_TAB_STATE = "saved_tab_state";

	/**
	 * Code-created views pass null attributes to the two-argument constructor.
	 */
	public StoryView2(Context pContext) {
		this(pContext, null);
	}

	public StoryView2(Context pContext, AttributeSet attrs) {
		super(pContext, attrs);
	}


    @Override
    protected int getContentViewLayout() {
        return R.layout.story_content_2;
    }

	
	/**
	 * Only a true flag is saved, because initialize already checks the abstract tab by default.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    RadioButton rButton = (RadioButton)findViewById(R.id.fullstory_tab);
	    if(rButton != null && rButton.isChecked()) {
	        outState.putBoolean(SAVED_TAB_STATE, true); 
	    }
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
	    super.onRestoreInstanceState(inState);
	    if(inState.getBoolean(SAVED_TAB_STATE, false)) {
	        // The flag is cleared while the tab is checked so the listener rebuilds the page
	        // without reporting a view, then set back to true.
	        mViewInitialized = false;
	        RadioButton rButton = (RadioButton)findViewById(R.id.fullstory_tab);
	        rButton.setChecked(true);
	        mViewInitialized = true;
	    }
	}
	

    /**
     * When scrolling ends, a full story view is reported only if the tab bar is visible and the
     * full story tab is checked. Every other case reports an abstract view, including a bar hidden
     * for a paid story or one with no HTML text.
     */
    @Override
    public void onFinishedScroll() {
        if(mStory != null) {
            RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
            if(group != null && group.getVisibility() == View.VISIBLE) {
                RadioButton  rButton = (RadioButton)findViewById(R.id.fullstory_tab);
                if(rButton != null && rButton.isChecked()) {
                    mStory.reportFullStoryView();
                } else {
                    mStory.reportAbstractView();
                }
            } else {
                mStory.reportAbstractView();
            }
        }

    }

	@Override
    public void onFinishedProgress(MppServerBase ps, int completionCode){
	    // The base handler runs first, then only call id 316 gets extra work here.
	    super.onFinishedProgress(ps, completionCode);
	    int id = ps.getCallId();
	    if(Diagnostics.getInstance().isEnabled(4)) {
		    Diagnostics.d(TAG, Integer.toString(id));
	    }
	    switch(id)
	    {
	        case 316:
	        {
	            // post queues the task on the UI thread, where it can change widget visibility.
	            post(mFinishedProgressTask);
	        }
       	// Every other call id is ignored.
       	default:
       		break;
	    }
	}


    @Override
    public void onImageReady(Enclosure item) {
        // The cast needs the Context to be an Activity, or it throws ClassCastException.
        // runOnUiThread moves the image update onto the UI thread.
        Activity activity = (Activity)getContext();
        activity.runOnUiThread(mUpdateStoryImage);
    }
    /**
     * Zooming is a no-op in this view.
     */
    @Override
    public void handleZoomImage() {
        //Do nothing
    }
    
    /**
     * Image errors are ignored, so the image layout stays hidden as initialize left it.
     */
    @Override
    public void onImageError(Enclosure item, int errorcode) {
    }

    /**
     * Reads the image again from mStory instead of using the Enclosure passed to onImageReady.
     * Nothing changes while that bitmap is still null.
     */
    final Runnable mUpdateStoryImage = new Runnable() {
        @Override
        public void run() {
            if(Diagnostics.getInstance().isEnabled(4)) {
                Diagnostics.d(TAG, "mUpdateStoryImage:"+mStory.getTitle());
            }
            Enclosure imgEnc = mStory.getArticleImage();
            if(imgEnc != null) {
                Bitmap bitmap = imgEnc.getBitmap();
                if(bitmap != null) {
                    setImage( bitmap);
                }
            }
        }
    };


    /**
     * Hides the progress indicator and chooses between the connection error layout and normal
     * content. Once the story text is loaded, it also reveals the tab bar.
     */
    final Runnable mFinishedProgressTask = new Runnable() {
        @Override
        public void run() {
            if(Diagnostics.getInstance().isEnabled(4)) {
                Diagnostics.d(TAG, "Finished Progress:"+mStory.getId());
            }
            BaseActivity activity = (BaseActivity)getContext();
            if(activity != null) {
                activity.hideProgress();
            }
            // Any code other than HTTP_OK (200) shows the error layout and hides the ad layout.
            if(mCompletionCode != HttpURLConnection.HTTP_OK) {
                connErrLayout.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.GONE);
            } else {
                   connErrLayout.setVisibility(View.GONE);
            }
            // The full story tab becomes usable only when story text is non-empty.
            if(mStory.getStoryText().length() != 0) {
                RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
                group.setVisibility(View.VISIBLE);
                RadioButton rButton = (RadioButton)findViewById(R.id.fullstory_tab);
                rButton.setEnabled(true);
            }
        }
    };


	@Override
	public void initialize( String bookmarkId, String storyID, int selNdx, int totalcount) {
	    // mStory is tested before super.initialize runs, so the whole method does nothing when no
	    // story is set on entry.
	    if(mStory != null) {
            if(Diagnostics.getInstance().isEnabled(4)) {
                Diagnostics.d(TAG, "init Item:"+mStory.getId());
            }
            super.initialize(bookmarkId, storyID, selNdx, totalcount);
            // Dropping the cached scaled bitmap makes setImage scale the new story's image instead
            // of reusing the old one.
            if(mFullImage != null) {
                mFullImage = null;
            }
            WebView webview = (WebView)findViewById(R.id.abstract_content);
            webview.clearView();
            mStorySplitRequired = false;
            int visibility = View.GONE;
            // The tab bar is shown only when full stories are supported and the HTML text is
            // non-empty. A paid story hides it again further down.
            if(Configuration.isFullStorySupported() && mStory.getHtmlText().length() > 0) {
                visibility = View.VISIBLE;
            }
            RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
            // The listener is attached before setChecked, so checking the abstract tab renders the
            // page. The explicit call at the end covers a tab that was already checked, which
            // fires no change event.
            group.setOnCheckedChangeListener(onCheckedChangeListener);
            group.setVisibility(visibility);
            RadioButton rButton = (RadioButton)findViewById(R.id.abstract_tab);
            rButton.setChecked(true);

            // Image widgets start hidden and setImage shows them once a bitmap exists.
            vZoom.setVisibility(View.GONE);
            vPartialText.setVisibility(View.GONE);
            vCredit.setVisibility(View.GONE);
            vFullView.setVisibility(View.GONE);
            TextView vTitle     = (TextView)findViewById(R.id.story_title);
            vTitle.setText(mStory.getTitle());
            
            TextView vTimestamp = (TextView)findViewById(R.id.story_timestamp);
            if (mStory.isUndated())
                vTimestamp.setVisibility(View.GONE);
            else
            {
                // The story timestamp is taken as milliseconds for java.util.Date, then formatted
                // as a long date followed by the time.
                Date dt = new Date(mStory.getTimestampLong());
                String strDate = Utils.formatDateLong(getContext(), dt, true) +
                    " " + Utils.formatTime(getContext(), dt);
                vTimestamp.setText(strDate);
                vTimestamp.setVisibility(View.VISIBLE);
            }
            
            TextView vAuthor    = (TextView)findViewById(R.id.story_author);
            String author = mStory.getAuthor();
            if (author != null && author.length() != 0)
            {
                // The prefix is added only when the author does not already start with it. For
                // example, if the string resource were "By", then "Smith" becomes "By Smith" while
                // "By Smith" stays as it is.
                String authorPrefix = getResources().getText(R.string.author) + " ";
                if(!author.startsWith(authorPrefix)) {
                    author = authorPrefix + author;
                }
                vAuthor.setText(author);
                vAuthor.setVisibility(View.VISIBLE);
            } else {
                   vAuthor.setVisibility(View.GONE);
           }
            
            // The image area is hidden when the story has no image or image downloading is turned
            // off in settings.
            if (mStory.isNoImage() || !AppSettings.getInstance().getDownloadImages())
                storyImgLayout.setVisibility(View.GONE);
            else {
                Enclosure imgEnc = mStory.getArticleImage();
                WindowManager wMgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wMgr.getDefaultDisplay().getMetrics(dm);
                if (imgEnc != null)
                {   
                    // The display size is given to the enclosure before its bitmap is requested.
                    imgEnc.setImageSize(dm.widthPixels, dm.heightPixels);
                    Bitmap bitmap = imgEnc.getBitmap();
                    if(bitmap != null) {
                        setImage( bitmap);
                    } else {
                        // While no bitmap exists, the layout stays hidden and this view registers
                        // for onImageReady, which later shows the image.
                        storyImgLayout.setVisibility(View.GONE);
                        imgEnc.setImageReadyListener(this, null) ;
                    }
                }
                else
                {
                    storyImgLayout.setVisibility(View.GONE);
                }
            }

            // The title is the text size plus 6, capped at 24, and the timestamp is the text size
            // minus 2. Size 16 gives 22 and 14; size 20 gives 26, which is capped to 24, and 18.
            float size = mSettings.getTextSize();
            float title_size = size + 6;
            if(title_size > 24) {
                title_size = 24;
            }
            float timestamp_size = size - 2;
            
            vTitle.setTextSize(title_size);
            vTimestamp.setTextSize(timestamp_size);

            View top    = findViewById(R.id.subscription_up);
            View bottom = findViewById(R.id.subscription_down);
            // For paid stories, each subscribe control is shown only if its configuration switch
            // is on. The tab bar is hidden either way.
            if(mStory.isPaid()) {
                if(Configuration.userRegistrationEnableItemSubscribeControlTop()) {
                    top.setVisibility(View.VISIBLE);
                    top.setOnClickListener(mOnSubscribeListener);
                }
                if(Configuration.userRegistrationEnableItemSubscribeControlBottom()) {
                    bottom.setOnClickListener(mOnSubscribeListener);
                    bottom.setVisibility(View.VISIBLE);
                }
                group.setVisibility(View.GONE);
            } else {
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            }
            // Renders the abstract explicitly, whether or not setChecked above fired the listener.
            onCheckedChangeListener.onCheckedChanged(group, R.id.abstract_tab);
            ScrollView scrollView = (ScrollView)findViewById(R.id.abstract_scroll);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            mViewInitialized       = true;
            // A non-empty detail_template switches to the alternate layout, where the top image
            // replaces the image background block.
            if(Configuration.getProperty("detail_template", mBookmark).length() > 0) {
                //	Alternate Layout Template
                vTimestamp.setVisibility(View.GONE);
                vAuthor.setVisibility(View.GONE);
                vZoom.setVisibility(View.GONE);
                vTopImage.setVisibility(View.VISIBLE);
                View imageLayoutView   = findViewById(R.id.story_image_bg);
                imageLayoutView.setVisibility(View.GONE);

                String name = Configuration.getProperty("list_background_image", bookmarkId);
                // Only the presence of the property matters here; the drawable itself is looked up
                // by the fixed name list_background_image.
                if(name.length() > 0) {
                    Drawable backgroundImage = Utils.getDrawable(getContext(), "list_background_image");
                    Activity thisActivity = (Activity) getContext();
                    thisActivity.getWindow().getDecorView().setBackgroundDrawable(backgroundImage);
                }
                // A colour property that is empty or not hex keeps the title's own colour.
                try {
                    int themeColor = Color.parseColor("#"+Configuration.getProperty("list_headline_font_color", bookmarkId));
                    vTitle.setTextColor(themeColor);
                } catch (IllegalArgumentException e) {
                }
            }
	    }
	}

    /**
     * Rebuilds and reloads the whole HTML page on every tab change, and also when initialize calls
     * it directly.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            StringBuilder sbContent = new StringBuilder();
            WebView webview = (WebView)findViewById(R.id.abstract_content);
            // JavaScript is enabled and a JavaScriptInterface is exposed as "Android". This is the
            // object SCRIPT_ENABLED calls through Android.openImageViewer.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.addJavascriptInterface(new JavaScriptInterface(StoryView2.this.getContext(), StoryView2.this.mStory), "Android");
            // A fully transparent background lets the layout behind the WebView show through.
            webview.setBackgroundColor(0x00000000);
            webview.clearView();

            ScrollView scrollView = (ScrollView)findViewById(R.id.abstract_scroll);
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            String htmlBegin;
            htmlBegin = HTMLBegin;
            String hColor;
            // The alternate template uses the raw headline color property. Otherwise the text
            // color resource is used.
            if(Configuration.getProperty("detail_template", mBookmark).length() > 0) {
                hColor = Configuration.getProperty("list_headline_font_color", mBookmark);
            } else {
                // toHexString turns the ARGB int into hex and substring(2) drops the alpha byte.
                // For example, 0xFF336699 becomes "ff336699" and then "336699", ready to follow
                // the "#" in the CSS.
                hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_window_text_article)).substring(2);
            }
            htmlBegin = htmlBegin.replace(TEXT_COLOR_PARAM, hColor);

            hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link)).substring(2);
            htmlBegin = htmlBegin.replace(LINK_COLOR_PARAM, hColor);

            hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_active)).substring(2);
            htmlBegin = htmlBegin.replace(ACTIVE_COLOR_PARAM, hColor);

            hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_hover)).substring(2);
            htmlBegin = htmlBegin.replace(HOVER_COLOR_PARAM, hColor);

            hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_visited)).substring(2);
            htmlBegin = htmlBegin.replace(VISITED_COLOR_PARAM, hColor);

            // With noimagelinks set, an empty script block fills the placeholder, so images get no
            // click handler.
            if(AppSettings.getInstance().noimagelinks()) {
                htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_DISABLED);
            } else {
                htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_ENABLED);
            }

            // A checkedId matching neither tab leaves sbContent empty, and an empty page is
            // loaded.
            switch(checkedId) {
                case R.id.abstract_tab:
                    // Views are reported only after initialization, so tab changes made while
                    // setting up or restoring are not counted.
                    if(mViewInitialized) {
                        mStory.reportAbstractView();
                    }
                    sbContent.append(htmlBegin);
                    sbContent.append(mStory.getAbstractText());
                    sbContent.append(HTMLEnd);
                    break;

                case R.id.fullstory_tab:
                    if(mViewInitialized) {
                          mStory.reportFullStoryView();
                    }
                    sbContent.append(htmlBegin);
                    sbContent.append(mStory.getStoryText());
                    sbContent.append(HTMLEnd);
                    break;
            }

            WindowManager wMgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wMgr.getDefaultDisplay().getMetrics(dm);

            // The static base helper receives the screen width and height as decimal strings and
            // works on the page text in place.
            StoryView.updateImageDimensions(sbContent, Integer.toString(dm.widthPixels), Integer.toString(dm.heightPixels));

            // The page is loaded with a null base URL and the text/html, utf-8 constants.
            webview.loadDataWithBaseURL(null, sbContent.toString(), CONTENTTYPE, ENCODING, null);
        }
    };


	/**
	 * Shows the story image, scaled down to fit the screen width less a margin, as either a
	 * thumbnail with a credit line or the top image of the alternate template.
	 */
	void setImage(Bitmap image) {
	    if(image != null) {
	        if(Diagnostics.getInstance().isEnabled(4)) {
	            Diagnostics.d(TAG, "setImage Story:"+mStory.getId());
	        }
	        storyImgLayout.setVisibility(View.VISIBLE);
	        storyImgLayout.setGravity(Gravity.CENTER_HORIZONTAL);

	        // A cached bitmap is reused unless it is null or recycled, so later calls ignore their
	        // argument until initialize clears the cache.
	        if (mFullImage == null || mFullImage.isRecycled())
	        {
	            int h = image.getHeight();
	            int w = image.getWidth();
	            
	            WindowManager wMgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	            DisplayMetrics dm = new DisplayMetrics();
	            wMgr.getDefaultDisplay().getMetrics(dm);
	            
	            // The width limit is the screen width minus 40 converted by Utils.getPixels. With
	            // a 1080-pixel screen and a 120-pixel margin, the limit is 960.
	            int layout_w = dm.widthPixels - Utils.getPixels(Configuration.getApplicationContext(), 40);
	            
	            if (w > layout_w)
	            {
	                // The height is scaled by the same ratio to keep the aspect ratio. A 1200x800
	                // image gives a ratio of 0.8 and becomes 960x640.
	                double ratio = (double)layout_w / (double)w;
	                w = layout_w;
	                h = (int)(h*ratio);
	                try
	                {
	                    mFullImage = Bitmap.createScaledBitmap(image, w, h, true);
	                }
	                catch (java.lang.OutOfMemoryError e)
	                {
	                	// If scaling runs out of memory, the error is logged, garbage collection
	                	// is requested and mFullImage stays null, so no bitmap is assigned below.
	                	Diagnostics.e(TAG, e);
	                    System.gc();
	                }
	            }
	            else 
	                mFullImage = image;
	        }
	            
	        if (mFullImage != null) {
	            // The default layout shows a credit line and a clickable thumbnail. The alternate
	            // template puts the image in vTopImage instead.
	            if(Configuration.getProperty("detail_template", mBookmark).length() == 0) {
	                int imgCount = mStory.getImageCount();
	                if (imgCount > 1)
	                {
	                    String fmt = getResources().getString(R.string.photo_of_click);
	                    // With more than one image, the format receives 1 and the total, for
	                    // example 1 and 3.
	                    String imageCounts = String.format(fmt, 1, imgCount);
	                    vCredit.setText(imageCounts);
	                }
	                else
	                    vCredit.setText(R.string.click_to_view);
	                vCredit.setVisibility(View.VISIBLE);
	                vFullView.setVisibility(View.VISIBLE);
	                
	                vThumbImage.setOnClickListener(mOnClickFullImages);
	                vThumbImage.setImageBitmap(mFullImage);	        
	            } else {
	                vTopImage.setOnClickListener(mOnClickFullImages);
	                vTopImage.setImageBitmap(mFullImage);
	            }
	        }
	    }
	}


	private static final String TAG = "StoryView";


	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING    = "utf-8";

	private static final String VISITED_COLOR_PARAM = "@VISITED_COLOR@";
	private static final String ACTIVE_COLOR_PARAM  = "@ACTIVE_COLOR@";
	private static final String HOVER_COLOR_PARAM   = "@HOVER_COLOR@";
	private static final String LINK_COLOR_PARAM    = "@LINK_COLOR@";
	private static final String TEXT_COLOR_PARAM    = "@TEXT_COLOR@";

	private static final String SCRIPT_DISABLED =
		 "<script type=\"text/javascript\"></script>";
	private static final String SCRIPT_PARAM = "@SCRIPT@";
	/**
	 * On load, the script gives each img with a non-empty src an onclick handler that passes the
	 * src to the Android interface.
	 */
	private static final String SCRIPT_ENABLED =
		"<script type=\"text/javascript\">\n"+
	    "window.onload=addOnClickToImgTags;"+
	    "function openImageViewer(imgurl) {" +
	     "  Android.openImageViewer(imgurl);" +
	    "}"+
	    "function addOnClickToImgTags(){ "+
	       "var images, imgurl; images = document.getElementsByTagName('img'); "+
	       "for(var i=0; i < images.length; i++) {" +
	    	   "     imgurl = images[i].src;" +
	    	   "     if (imgurl != ''){" +
	            "         images[i].onclick = function() { openImageViewer(this.src); };" +
	       "     } }}" +
	    "</script>";

	/**
	 * Page header template whose "@...@" placeholders are replaced in onCheckedChangeListener.
	 * Images are limited to 300px wide, and link states get their own colors.
	 */
	private static final String HTMLBegin =
		"<html><body>"+SCRIPT_PARAM+
		"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"+
		"<meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>" +
		"<style type=\"text/css\">"+
		"body{color:#" + TEXT_COLOR_PARAM + ";} " +
		"img{max-width:300px; height:auto;} "+
	   "a:link{color:#"+LINK_COLOR_PARAM+";} " +
	   "a:visited{color:#"+VISITED_COLOR_PARAM+";} "+
	   "a:hover{color:#"+HOVER_COLOR_PARAM+";} "+
	   "a:active{color:#"+ACTIVE_COLOR_PARAM+";}" +
	   "</style>";

	/**
	 * Closes the body and html tags opened by HTMLBegin, and follows the story text.
	 */
	private static final String HTMLEnd =
		"</body></html>";


}
