/*
 * Fetches the full text of a story or of any given URL through the content servlet. The POST body
 * names the URL and title, and ProcessResponse reads the reply, gzipped or plain, into text that
 * goes either into the story item or into StoryHtml, where getStoryHtml returns it.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class MppContent extends MppServerBase {

    private static final String ERROR = "FULL_STORY_ERROR";

    private static final String TAG = "MppContent";

    private static final String URL = "url";

    private static final String TITLE = "title";

    private static final String IM = "im";

    public BaseItem sItem = null;

    public String sUrl = "";

    public String sTitle = "";

    public String StoryHtml = "";

    private boolean isStory = false;

    public MppContent(ISupportProgress mProgress, BaseItem item) {
        super(mProgress);
        SERVLET = "content?";
        // With a null item the fields keep their defaults, so the request is sent with an empty
        // url and title and the reply lands in StoryHtml.
        if (item != null) {
            sItem = item;
            isStory = true;
            sUrl = sItem.getFullStoryLink();
            sTitle = sItem.getTitleRaw();
        }
    }

    /**
     * Plain URL requests store their text in StoryHtml rather than in an item.
     */
    public MppContent(ISupportProgress mProgress, String url, String title) {
        super(mProgress);
        SERVLET = "content?";
        isStory = false;
        sUrl = url;
        sTitle = title;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public String getStoryHtml() {
        return StoryHtml;
    }

    @Override
    public int getCallId() {
        return 316;
    }

    @Override
    protected void initialze_proxy() {

    }

    @Override
    protected String ConstructPOST() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(super.ConstructPOST());

        addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());

        // im=none is sent only when inline images are not supported.
        if (!Configuration.supportInlineImages())
            addParam(strBuilder, IM, "none");

        addParam(strBuilder, URL, sUrl);

        addParam(strBuilder, TITLE, sTitle);

        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        try {

            InputStream stm = null;

            // The GZIPInputStream constructor reads the header at once, so a plain reply falls
            // back to the raw bytes here.
            try {
                stm = new GZIPInputStream(new ByteArrayInputStream(data));
            } catch (IOException ioe) {
                /* The response may not be gzipped */
                stm = new ByteArrayInputStream(data);
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stm));

            String s;
            // readLine drops line breaks, so a newline is appended after each line.
            while ((s = reader.readLine()) != null) {
                body.append(s).append('\n');
            }

            // A reply starting with the error marker is dropped, leaving the item or StoryHtml
            // unchanged; the marker elsewhere in the body does not count.
            if (body.indexOf(ERROR) != 0) {
                if (isStory) {
                    // The lookup uses the item's bookmark id; when no bookmark is found the text
                    // is still stored in the item.
                    BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(sItem.getBookmarkId());

                    if (bItem != null) {
                        /* mark as invalid to reload next time */
                        bItem.SetDirty();
                    }

                    sItem.setHtmlText(body);

                } else {
                    StoryHtml = body.toString();
                }
            }

        } catch (IOException e) {
            Diagnostics.e(TAG, e);
        }

        return true;
    }

}
