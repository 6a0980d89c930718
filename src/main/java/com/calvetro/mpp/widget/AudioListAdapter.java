/*
 * Lists audio stories and toggles their playback through ContentUtils, keyed by each item's audio
 * URL. Row clicks and the play and pause menu items start or pause playback, then refresh the
 * list. The static getView then redraws each row's play or pause icon from the current playback
 * state. Starting playback also reports a full story view; pausing does not.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

import java.util.Date;

public class AudioListAdapter extends NewsItems1Adapter {

    public AudioListAdapter(String errorTag, BaseAdapter callback, int defaultStringId) {
        super(errorTag,callback, defaultStringId);
    }

    /**
     * Acts only on BaseItem rows: a playing URL is paused, and any other URL is played with this
     * adapter passed to playAudio. Other item types return false so the caller can handle them.
     */
    @Override
    public boolean onItemClicked(Object item) {
        boolean handled = false;

        if (item instanceof BaseItem) {

            Context context = Configuration.getApplicationContext();
            String m4aUrl = ((BaseItem) item).getAudioUrl();

            if (ContentUtils.isPlayingAudio(m4aUrl)) {
                ContentUtils.pauseAudio(context, m4aUrl);
            }
            else {
                ContentUtils.playAudio(context, m4aUrl, this);
                ((BaseItem) item).reportFullStoryView();
            }

            // mHandler is inherited; it is created here on the first click if it is still null,
            // before onChange runs.
            if (mHandler == null)
                mHandler = new Handler();

            onChange();
            handled = true;
        }

        return handled;
    }

    /**
     * The play and pause items act only when the story has an audio URL, yet they still report the
     * event as handled. notifyDataSetInvalidated makes the rows redraw their icons. Any other menu
     * item goes to the parent class.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item, Object item2) {
        boolean handled = false;

        if (item.getItemId() == R.id.playaudio && item2 instanceof BaseItem) {
            BaseItem story = (BaseItem)item2;

            String m4aUrl = story.getAudioUrl();
            if (m4aUrl != null) {
                ContentUtils.playAudio(Configuration.getApplicationContext(), m4aUrl, this);
                notifyDataSetInvalidated();

                story.reportFullStoryView();
            }

            handled = true;
        }
        else if (item.getItemId() == R.id.pauseaudio && item2 instanceof BaseItem) {
            BaseItem story = (BaseItem)item2;

            String m4aUrl = story.getAudioUrl();
            if (m4aUrl != null) {
                ContentUtils.pauseAudio(Configuration.getApplicationContext(), m4aUrl);
                notifyDataSetInvalidated();
            }

            handled = true;
        }
        else
            handled = super.onMenuItemSelected(item, item2);

        return handled;
    }

    /**
     * v is reused only when its root id is audio_layout, so a recycled row from another layout is
     * never filled with audio fields; otherwise a fresh audio_item row is inflated.
     */
    public static View getView(Context context, Object item, final BaseItemsAdapter adapter, View v, int position) {

        BaseItem nItem = (BaseItem) item;


        View newView = null;

        if (v != null && v.getId() == R.id.audio_layout) {
            newView = v;
        }
        else {
            final LayoutInflater inflater = LayoutInflater.from(context);
            newView = inflater.inflate(R.layout.audio_item, null);
        }

        TextView headline1 = (TextView) newView.findViewById(R.id.headline_title);
        // Unread stories get a bold title.
        if (nItem.isStoryRead())
            headline1.setTypeface(Typeface.DEFAULT);
        else
            headline1.setTypeface(Typeface.DEFAULT_BOLD);

        headline1.setText(nItem.getTitle());

        TextView headlineTimestamp = (TextView) newView.findViewById(R.id.headline_timestamp);

        // The timestamp is blank when the adapter hides ages or the item is undated. Schedule
        // items show a date separator built from their timestamp, and others show the time elapsed
        // since now.
        if (!adapter.mShowHeadlineAge || nItem.isUndated())
            headlineTimestamp.setText("");
        else {
            String text = null;
            if (nItem.isSchedule())
                text = Utils.formatDateSeparator(context,new Date(nItem.getTimestampLong()));
            else
                text = Utils.formatTimeSince(context,new Date().getTime(), nItem.getTimestampLong());

            headlineTimestamp.setText(text);
        }

        ThumbnailImageView iView = (ThumbnailImageView)newView.findViewById(R.id.headline_image);
        iView.setThumbnail(adapter, nItem, 0);

        // Show/hide saved ribbon
        View savedImage = newView.findViewById(R.id.story_saved);
        // The saved ribbon may be absent from the layout, so a missing view is skipped.
        if (savedImage!=null) {
            if (nItem.isSaved())
                savedImage.setVisibility(View.VISIBLE);
            else
                savedImage.setVisibility(View.GONE);
        }

        // The icon follows live playback state, so the list must be refreshed after play or pause
        // for it to change.
        ImageView ivPlayPause = (ImageView) newView.findViewById(R.id.play_pause);
        if (ContentUtils.isPlayingAudio(nItem.getAudioUrl()))
            ivPlayPause.setImageResource(R.drawable.pause);
        else
            ivPlayPause.setImageResource(R.drawable.play);

        if (nItem.getAudioUrl() == null) {
        }

        return newView;
    }
}
