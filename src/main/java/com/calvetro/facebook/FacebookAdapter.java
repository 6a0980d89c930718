/*
 * Shows a Facebook feed as the item list of one bookmark and keeps it fresh. initialize binds the
 * adapter to the bookmark whose attribute matches. With a valid login, UpdateData asks FacebookSDK
 * for a full or delta feed; without one, it opens an auth dialog activity whose result returns
 * through onActivityResult under request code 9009. onFacebookResponse turns the "data" array into
 * FacebookItem rows, trims the stored list, saves the update time to shared preferences and saves
 * the bookmark. Progress is shown when a request goes out and is hidden through mHandler after
 * each response or error.
 */
package com.calvetro.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.BaseItemsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter implements CustomDataManager.CustomDataHandler, FacebookResultsListener,
        SessionEvents.LogoutListener, SessionEvents.AuthListener, Enclosure.ImageReadyListener {

    private static final String TAG = "com.calvetro.facebook.FacebookAdapter";
    private static final String PREFS_NAME = "fbadapter";
    private static final String PREF_LAST_UPDATED = "lastUpdated";
    private static final String PREF_DELTA_UPDATES = "deltaUpdates";
    /**
     * Fifteen minutes in milliseconds (900000). It is used both as the bookmark's StaleLimit and
     * as the limit in isContentStale.
     */
    private static long STALE_TIME = 15 * 60 * 1000;
    /**
     * Static, so it is shared by every adapter instance. It is true while the auth activity is
     * open and is read and written under csAuthLock, so a second UpdateData cannot open another
     * dialog before onActivityResult clears it.
     */
    private static boolean inAuth = false;

    private String mAttribute = "";
    private BookmarkItem mBookmarkItem = null;
    private Handler mHandler = new Handler();
    private String graphPath = "me/home";
    /**
     * Counts delta requests since the last full reload and is saved to preferences. It runs 0 to 3
     * on the delta path and ends at 4, and at 4 the next UpdateData forces a full reload and sets
     * it back to 0, so at most four deltas come in a row.
     */
    private int deltaUpdateCount = 0;
    /**
     * Set only when the auth activity is cancelled, and cleared at the start of each UpdateData.
     * While it is set, isContentStale reports the content as fresh.
     */
    private boolean cancelAuth = false;
    private Object csAuthLock = new Object();
    /**
     * The request time of the last response that was applied, saved to preferences; -1 means no
     * update yet.
     */
    private long fbLastUpdated = -1;
    /**
     * When UpdateData last sent a request. It is kept only in memory, and onFacebookResponse
     * copies it into fbLastUpdated.
     */
    private long fbLastUpdateRequestedAt = -1;

    /**
     * The stored state is read through Configuration.getActivityContext(), so an activity context
     * must exist when the adapter is built.
     */
    public FacebookAdapter() {
        SessionEvents.addLogoutListener(this);
        SessionEvents.addAuthListener(this);
        getPrefs();
    }

    private void getPrefs() {
        SharedPreferences settings = Configuration.getActivityContext().getSharedPreferences(PREFS_NAME, 0);
        fbLastUpdated = settings.getLong(PREF_LAST_UPDATED, -1);
        deltaUpdateCount = settings.getInt(PREF_DELTA_UPDATES, 0);
    }

    /**
     * commit writes the preferences synchronously on the calling thread.
     */
    private void setPrefs() {
        SharedPreferences settings = Configuration.getActivityContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_LAST_UPDATED, fbLastUpdated);
        editor.putInt(PREF_DELTA_UPDATES, deltaUpdateCount);
        editor.commit();
    }

    /**
     * Throws IllegalStateException when the Facebook SDK is disabled. If no bookmark has the
     * attribute, mBookmarkItem stays null.
     */
    public void initialize(Context ctx, String szAttribute) {
        if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
            Diagnostics.i(TAG, "initialize");
        if (Configuration.facebookSDKEnabled()) {
            mAttribute = szAttribute;
            Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute(mAttribute);
            if (bmark != null) {
                mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bmark.Id);
                // The stale limit is set before LoadBookmarkItem, so the loaded bookmark uses the
                // same 15 minutes as isContentStale.
                mBookmarkItem.StaleLimit = STALE_TIME;
                mBookmarkItem.LoadBookmarkItem(false);
                mBookmarkItem.setExact(true);
            }
        } else {
            throw new IllegalStateException("Facebook SDK not enabled!");

        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Diagnostics.getInstance().isEnabled(5))
            Diagnostics
                    .v(TAG, "onActivityResult, resultCode" + resultCode + " ,intent:" + data);

        // 9009 is the request code UpdateData passes to startActivityForResult. Any result clears
        // inAuth, so a later UpdateData can open the dialog again; only a cancel sets cancelAuth.
        if (requestCode == 9009) {
            mBookmarkItem.resetLastUpdated();

            if (resultCode == Activity.RESULT_CANCELED) {
                cancelAuth = true;
            }
            synchronized (csAuthLock) {
                inAuth = false;
            }
        }
    }

    public View getDetailView(Object layoutContainer, Context context, View convertView) {
        return null;
    }

    public void resetSession() {
    }

    /**
     * Example: fbLastUpdated 10 minutes ago gives remain 600000, which is not above 900000, so the
     * content is not stale; 20 minutes gives 1200000, which is stale. With fbLastUpdated at -1,
     * remain is larger than any limit, so the content is stale.
     */
    public boolean isContentStale() {
        boolean bIsStale = false;
        if (cancelAuth) {
            if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
                Diagnostics
                        .i(TAG, "FaceookAdapter staleness check -- authCancelled=true");
            bIsStale = false;
        } else {
            if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
                long remain = System.currentTimeMillis() - fbLastUpdated;
                if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
                    Diagnostics.i(TAG, "Facebook staleness check -- -- remain="
                            + (STALE_TIME - remain));
                bIsStale = remain > STALE_TIME;
            } else {
                Diagnostics.i(TAG,
                        "Facebook staleness check -- expired access token, UPDATE!");
                // Without authorization or login the content is always stale, so an UpdateData
                // call can start the auth flow.
                bIsStale = true;
            }
        }
        return bIsStale;
    }

    /**
     * A feed post shows in a facebook_item row: its message, the shared link's name, the latest
     * comment, the like and comment counts, author and time. Tapping the like count likes the post
     * (or takes the like back), tapping the comment count asks for a comment. Other rows (the
     * no-items row, ads) get null, so the list draws them itself.
     */
    public View getView(Object item, Context context, int position, View convertView, ViewGroup vg) {
        if (!(item instanceof FacebookItem))
            return null;
        final FacebookItem post = (FacebookItem) item;
        View view = convertView;
        // A recycled view is reused only if it is a facebook_item row; any other row layout is
        // inflated again.
        if (view == null || view.getId() != R.id.facebook_item)
            view = LayoutInflater.from(context).inflate(R.layout.facebook_item, vg, false);

        ((TextView) view.findViewById(R.id.fb_title)).setText(post.getMessage());
        // The post's picture is downloaded once; onImageReady sets it on the row still showing it.
        Enclosure image = post.getArticleImage();
        ImageView picture = (ImageView) view.findViewById(R.id.fb_picture);
        // The tag records which enclosure this ImageView shows now. onImageReady compares against
        // it because a recycled row may have moved on to another post.
        picture.setTag(image);
        picture.setVisibility(image != null ? View.VISIBLE : View.GONE);
        if (image != null) {
            image.setImageReadyListener(this, picture);
            picture.setImageBitmap(image.getBitmap());
        }
        // The shared row is hidden only when there is no link title and no picture.
        view.findViewById(R.id.fb_shared_row).setVisibility(post.getTitle().length() > 0 || image != null ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.fb_link)).setText(post.getTitle());

        // Comments sort oldest first, so the last one is the latest.
        ArrayList<FacebookItem> comments = post.getDownloadedComments();
        TextView comment = (TextView) view.findViewById(R.id.fb_comment);
        if (comments.size() > 0) {
            FacebookItem latest = comments.get(comments.size() - 1);
            comment.setText(latest.getFullName() + ": " + latest.getMessage());
            comment.setVisibility(View.VISIBLE);
        } else {
            comment.setVisibility(View.GONE);
        }

        TextView likes = (TextView) view.findViewById(R.id.fb_like_count);
        likes.setText(post.getTotalLikeCount() + " likes");
        likes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping toggles: a post liked by the user is unliked, otherwise it is liked.
                if (post.isLikedByMe())
                    post.unlike();
                else
                    post.like();
            }
        });
        TextView commentCount = (TextView) view.findViewById(R.id.fb_comment_count);
        commentCount.setText(post.getTotalCommentCount() + " comments");
        commentCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh EditText is made on each tap. Its text is sent only when OK is pressed;
                // Cancel drops it.
                final EditText text = new EditText(v.getContext());
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Comment")
                        .setView(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                post.comment(text.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        ((TextView) view.findViewById(R.id.fb_from)).setText(post.getFullName());
        ((TextView) view.findViewById(R.id.fb_when)).setText(DateUtils.getRelativeTimeSpanString(post.getTimestampLong()));
        return view;
    }

    /**
     * The view update is posted to the thread that built the adapter's Handler. It is applied only
     * if the view's tag is still this enclosure, so a recycled row never gets another post's
     * picture.
     */
    public void onImageReady(final Enclosure enc) {
        mHandler.post(new Runnable() {
            public void run() {
                View picture = enc.getView();
                if (picture != null && picture.getTag() == enc)
                    ((ImageView) picture).setImageBitmap(enc.getBitmap());
            }
        });
    }

    public void onImageError(Enclosure enc, int error_code) {
        Diagnostics.w(TAG, "picture " + enc.getUrl() + " failed: " + error_code);
    }

    public boolean isEnabled(Object item) {
        return false;
    }

    public boolean onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo,
            Object item) {
        return false;
    }

    public boolean onItemClicked(Object item) {
        return false;
    }

    public boolean onMenuItemSelected(MenuItem menuItem, Object item) {
        return false;
    }

    // Data Update Functions
    public boolean UpdateData(ISupportProgress pageview) {
        cancelAuth = false;
        if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
            Diagnostics
                    .v(TAG, "Update data - access token valid thru "
                            + new Date(FacebookSDK.getInstance().facebook.getAccessExpires()));
            // particularly on open, we should do a reset
            boolean bNeedReset = mBookmarkItem.getItemsCount() == 0 || fbLastUpdated <= 0;
            // A delta is possible only if the last request was at least 3 seconds ago and
            // deltaUpdateCount is at most 3. Example: a call 2 seconds after the last one takes
            // the else branch, does a full reload and resets the counter. With
            // fbLastUpdateRequestedAt still -1, the gap is huge and passes.
            if (Math.abs(System.currentTimeMillis() - fbLastUpdateRequestedAt) >= 3000
                    && deltaUpdateCount <= 3) {
                // we have not done an update lately - check articles
                for (BaseItem item : mBookmarkItem.getItems()) {
                    // Any item with dirty data forces a full reload.
                    if (((FacebookItem)item).isDirtyData()) {
                        bNeedReset = true;
                        break;
                    }
                }
            } else {
                bNeedReset = true;
                deltaUpdateCount = 0;
            }
            // update our requested at time
            fbLastUpdateRequestedAt = System.currentTimeMillis();
            if (bNeedReset) {
                // A full reload passes 0 instead of fbLastUpdated, and onFacebookResponse gets
                // bDelta false and clears the list first.
                FacebookSDK.requestUpdatesSince(0, this.graphPath, this);
            } else {
                deltaUpdateCount++;
                FacebookSDK.requestUpdatesSince(fbLastUpdated, this.graphPath, this);
            }
            Context ctx = Configuration.getActivityContext();
            // Progress shows only when the activity context is a BaseActivity, and the response
            // and error paths hide it on the same condition.
            if (ctx instanceof BaseActivity)
                ((BaseActivity) ctx).showProgress();
        } else {
            synchronized (csAuthLock) {
                if (!inAuth) {
                    inAuth = true;
                    Context ctx = Configuration.getActivityContext();
                    // Falls back to the application context when no activity context is set.
                    if (ctx == null)
                        ctx = Configuration.getApplicationContext();
                    Intent intent = new Intent(ctx, GenericDialog.class);
                    intent.putExtra("ACTIVITYCONTROLLER",
                            "com.calvetro.facebook.FacebookSimpleController");
                    intent.putExtra("LAYOUT_ID", -1);
                    // A context that is not a BaseActivity needs NEW_TASK; the activity is started
                    // only when the context is an Activity, so for an application context inAuth
                    // is cleared again.
                    if (!(ctx instanceof BaseActivity))
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (ctx instanceof Activity) {
                        ((Activity) ctx).startActivityForResult(intent, 9009);
                    } else {
                        inAuth = false;
                    }
                }
            }
        }
        return true;
    }

    public void updateAvailableItems(BaseItemsAdapter ba, boolean bRefresh, boolean fRefresh) {

    }

    /**
     * The text shown for an empty list depends only on authorization, not on login.
     */
    public String getNoItemsString() {
        return (!FacebookSDK.isAuthorized()) ? "Facebook is not authorized."
                : "Waiting for data...";
    }

    //
    // FacebookResultsListener methods
    //
    public void onFacebookError() {
        Diagnostics.e(TAG, "onFacebookError");
        // On error no timestamps are moved forward, so the next UpdateData asks for the same range
        // again.
        mBookmarkItem.resetLastUpdated();

        mHandler.post(new Runnable() {
            public void run() {
                Context ctx = Configuration.getActivityContext();
                if (ctx instanceof BaseActivity)
                    ((BaseActivity) ctx).hideProgress();
            }
        });

    }

    public void onFacebookResponse(String response, boolean bDelta) {
        try {
            try {
                if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
                    Diagnostics.i(TAG, response);

                JSONObject enclosingObj = new JSONObject(response);
                // If "data" is missing, getJSONArray throws. The outer catch logs it and resets
                // the bookmark's last-updated time, so fbLastUpdated stays unchanged.
                JSONArray jsonArray = enclosingObj.getJSONArray("data");
                try {
                    // A full response replaces the list and a delta response is appended to it.
                    if (!bDelta) {
                        mBookmarkItem.clear();
                    }

                    Diagnostics.v(TAG, "onFacebookResponse items returned: " + jsonArray.length());
                    JSONObject jo = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jo = (JSONObject) jsonArray.get(i);
                        FacebookItem item = new FacebookItem();
                        item.parseJSON(jo);
                        item.setBookmarkId(mBookmarkItem.Id);
                        mBookmarkItem.AddItem(item);

                        if (Diagnostics.getInstance().isEnabled(5))
                            Diagnostics.v(TAG, "added Facebook item " + item);
                    }
                    Diagnostics.v(TAG, "after update have " + mBookmarkItem.getItemsCount());
                    // Trimming runs only when the response held items; buildArticlesList picks the
                    // ids to keep.
                    if (jsonArray.length() > 0) {
                        mBookmarkItem.purgeInvalidArticles(mBookmarkItem.Id, buildArticlesList());
                        Diagnostics.v(TAG, "after save have " + mBookmarkItem.getItemsCount());
                    }

                    // fbLastUpdated is updated and saved only after every item parsed and was
                    // added.
                    fbLastUpdated = fbLastUpdateRequestedAt;
                    setPrefs();

                    // if successful, record the updated time before we serialize it, so its saved at this time
                    mBookmarkItem.setLastUpdatedNow();

                    // the following steps will serialize both our data update and the time setting
                    mBookmarkItem.SaveBookmarkItem();
                    ItemsDataCache.getInstance().notifyPossibleChanges();
                } catch (JSONException e) {
                }

            } catch (Exception ex) {
                Diagnostics.e(TAG, ex);
                mBookmarkItem.resetLastUpdated();
            }
        } finally {
            // The finally block hides progress on every outcome, including exceptions.
            mHandler.post(new Runnable() {
                public void run() {
                    Context ctx = Configuration.getActivityContext();
                    if (ctx instanceof BaseActivity)
                        ((BaseActivity) ctx).hideProgress();
                }
            });
        }
    }

    /**
     * Returns the ids of the first 50 items, in FacebookItem's natural order, joined by commas.
     * Example: items with ids 1, 2 and 3 give "1,2,3", and an empty list gives "".
     */
    private String buildArticlesList() {
        ArrayList<FacebookItem> list = new ArrayList<FacebookItem>(mBookmarkItem.getItemsCount());
        for (int i = 0, size = mBookmarkItem.getItemsCount(); i < size; i++)
            list.add((FacebookItem) mBookmarkItem.getItem(i));
        Collections.sort(list);
        final int ct = Math.min(list.size(), 50);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ct; i++)
            sb.append(list.get(i).getId()).append(",");
        // Removes the trailing comma; an empty builder stays empty.
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        Diagnostics.v(TAG, "articles to keep: " + sb.toString());
        return sb.toString();
    }

    public Dialog onCreateDialog(Context ctx, int id) {
        return null;
    }

    public boolean onPrepareDialog(int id, Dialog dialog) {
        return false;
    }

    public void configureContainer(ViewGroup viewGroup) {

    }

    public boolean providesContainerSettings() {
        return false;
    }

    public Drawable getDetailBackgroundDrawable(final Context activity) {
        return null;
    }

    public Drawable getItemsBackgroundDrawable(Context activity) {
        return null;
    }

    public void onLogoutBegin() {

    }

    /**
     * The list is emptied and saved. Because of the empty list, the next UpdateData does a full
     * reload.
     */
    public void onLogoutFinish() {
        mBookmarkItem.clear();
        mBookmarkItem.SaveBookmarkItem();
        ItemsDataCache.getInstance().notifyPossibleChanges();
    }

    public void onAuthFail(String error) {

    }

    /**
     * Refreshes after login unless the bookmark still has a load pending. Passing null is harmless
     * because UpdateData ignores its argument.
     */
    public void onAuthSucceed() {
        if (!mBookmarkItem.isStillPending()) {
            UpdateData(null);
        }
    }
}
