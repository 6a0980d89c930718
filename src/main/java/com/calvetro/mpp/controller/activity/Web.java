/*
 * Shows web content in a WebView, choosing its source from the launching intent: WEBVIEWURL loads
 * a page directly, while CONTENTURL shows a loading text and starts an MppContent fetch on a new
 * thread. The fetched story HTML comes back through onFinishedProgress and is wrapped in a minimal
 * HTML page. An optional nav bar (back, forward, stop, refresh) is wired to the same WebView. Its
 * buttons start disabled and are switched by mHandleWebClick's page-start and page-finish
 * callbacks, which also show and hide the activity's progress indicator.
 */
package com.calvetro.mpp.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.server.MppServerBase;

public class Web extends BaseActivityController {
    
    /**
     * Intent extra keys read in onCreate. DIALOGTITLEID carries a string resource id. TITLE is
     * passed on to MppContent. The two URL keys select the direct-load path or the fetch-and-wrap
     * path.
     */
    public static final String TITLE = "Label";
    public static final String DIALOGTITLEID = "DialogTitleId";

    public static final String CONTENTURL = "ContentUrl";
    public static final String WEBVIEWURL = "WebViewUrl";
    
    /**
     * Wraps the fetched story fragment so it forms a full page, and declares UTF-8 to match
     * ENCODING used with loadData.
     */
    private static final String HTMLBegin = "<html><body><meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>";
    private static final String HTMLEnd = "</body></html>";
    private static final String CONTENTTYPE = "text/html";
    private static final String ENCODING = "utf-8";
    
    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // A missing extra yields 0, which means keep the layout's title. setText(int) treats the
        // value as a string resource id, and the null check covers layouts without a dialog_title
        // view.
        int titleid = getIntent().getIntExtra(Web.DIALOGTITLEID, 0);
        if (titleid != 0) {
            TextView title = (TextView) findViewById(R.id.dialog_title);
            if(title != null) {
                title.setText(titleid);
            }
        }

        // All four buttons start disabled; onPageStarted and onPageFinished enable the ones that
        // apply once a page begins loading.
        if (getIntent().getBooleanExtra("USENAVBAR", false)) {
            View navbar = findViewById(R.id.navbar_icon_container); 
            navbar.setVisibility(View.VISIBLE);

            findViewById(R.id.back).setOnClickListener(mOnClickBack);
            findViewById(R.id.back).setEnabled(false);
            findViewById(R.id.forward).setOnClickListener(mOnClickForward);
            findViewById(R.id.forward).setEnabled(false);
            findViewById(R.id.stop).setOnClickListener(mOnClickStop);
            findViewById(R.id.stop).setEnabled(false);
            findViewById(R.id.refresh).setOnClickListener(mOnClickRefresh);
            findViewById(R.id.refresh).setEnabled(false);
        }

        WebView web = (WebView) findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setPluginsEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setBuiltInZoomControls(true); 

        // Direct path: the client is attached before loadUrl so that link handling and the
        // nav-button updates apply from the first page.
        String url = getIntent().getStringExtra(WEBVIEWURL);
        if (url != null && url.length() > 0) {
            web.setWebViewClient(mHandleWebClick);
            web.loadUrl(url);
        }
        
        // Fetch path: the loading text is shown at once, and MppContent runs on its own thread;
        // its result is displayed later by onFinishedProgress.
        url = getIntent().getStringExtra(CONTENTURL);
        if (url != null && url.length() > 0) {
            String LoadingText = getContext().getString(R.string.loading);
            web.loadData(LoadingText, CONTENTTYPE, ENCODING);

            String title = getIntent().getStringExtra(TITLE);
            if (title == null) title = "";

            MppContent ps = new MppContent(this, url, title);
            if (ps != null) {
                new Thread(ps).start();
            }
        }
    }    

    @Override
    public void onFinishedProgress(MppServerBase comp, int completionCode) {

        // Assumes the finished component is the MppContent started in onCreate, whose story HTML
        // is a body fragment placed between HTMLBegin and HTMLEnd.
        String data = ((MppContent)comp).getStoryHtml();

        WebView web = (WebView) findViewById(R.id.web_view);

        web.loadData(HTMLBegin + data + HTMLEnd, CONTENTTYPE, ENCODING);
        // On the fetch path the client is attached only here, so link clicks inside the delivered
        // story go through mHandleWebClick.
        web.setWebViewClient(mHandleWebClick);
    }
    
    /**
     * Each nav listener looks up the WebView at click time rather than holding a reference.
     */
    View.OnClickListener mOnClickBack = new View.OnClickListener() {
        public void onClick(View v) {
            WebView web = (WebView) findViewById(R.id.web_view);
            web.goBack();
        }
    };
    
    View.OnClickListener mOnClickForward = new View.OnClickListener() {
        public void onClick(View v) {
            WebView web = (WebView) findViewById(R.id.web_view);
            web.goForward();
        }
    };
    
    View.OnClickListener mOnClickStop = new View.OnClickListener() {
        public void onClick(View v) {
            WebView web = (WebView) findViewById(R.id.web_view);
            web.stopLoading();
        }
    };
    
    View.OnClickListener mOnClickRefresh = new View.OnClickListener() {
        public void onClick(View v) {
            WebView web = (WebView) findViewById(R.id.web_view);
            web.reload();
        }
    };
    
    WebViewClient mHandleWebClick = new WebViewClient() {
        
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // Returning false lets the WebView load http and https links itself. Any other scheme,
            // such as mailto: or tel:, is passed to the system as an ACTION_VIEW intent, and true
            // is returned so the WebView does not try to load it.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }

            // Otherwise allow the OS to handle it
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; ignore it
            }
            return true;
        }

        
        public void onPageFinished(WebView view, String url) {
            
            // Pairs with showProgress in onPageStarted, so the indicator covers each page load.
            getActivity().hideProgress();

            ImageView back = (ImageView) findViewById(R.id.back);
            ImageView forward = (ImageView) findViewById(R.id.forward);
            ImageView stop = (ImageView) findViewById(R.id.stop);
            ImageView refresh = (ImageView) findViewById(R.id.refresh);
            
            // The buttons exist only when the layout includes them; without them only the progress
            // indicator is updated.
            if (back != null && forward != null && stop != null && refresh != null) {

                if (view.canGoBack()) {
                    back.setEnabled(true);
                }
                else {
                    back.setEnabled(false);
                }

                if (view.canGoForward()) {
                    forward.setEnabled(true);
                }
                else {
                    forward.setEnabled(false);
                }
                
                // After a load, stop is meaningless and refresh is useful; onPageStarted sets the
                // reverse.
                stop.setEnabled(false);
                refresh.setEnabled(true);
            }
            
            super.onPageFinished(view, url); 
        }

        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            
            // While loading, stop is enabled and refresh disabled, and onPageFinished undoes this.
            getActivity().showProgress();

            ImageView stop = (ImageView) findViewById(R.id.stop);
            ImageView refresh = (ImageView) findViewById(R.id.refresh);
            
            if (stop != null && refresh != null) {
                
                stop.setEnabled(true);
                refresh.setEnabled(false);
            }
            
            super.onPageStarted(view, url, favicon); 
        }
    };
}
