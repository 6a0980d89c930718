/*
 * Robolectric tests for the app's media paths: a photo folder's image viewer, a video story's
 * player and an audio row in a folder list. Each test opens a folder with openFolder, which runs
 * the inherited first-run flow and then starts ContentSubActivity on the given bookmark id. The
 * tests then drive the views directly and poll with waitFor until asynchronous loading settles.
 * Captions are read through caption, which returns null while the caption view is hidden, so a tap
 * on a page can be checked to toggle it.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.widget.ContentViewGroup;

public class MediaTest extends AppTestBase {
	/**
	 * firstRun sets the app up before the folder starts, and the folder's id goes in the
	 * BOOKMARKID extra.
	 */
	BaseItemListActivity openFolder(String id) throws Exception {
		firstRun();
		return start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", id));
	}

	/**
	 * Returns null when the caption view is not VISIBLE, so INVISIBLE and GONE both count as
	 * hidden.
	 */
	static String caption(ContentViewGroup pages) {
		View c = pages.getCurrentScreenView().findViewById(R.id.caption);
		return c.getVisibility() == View.VISIBLE ? StoryViewerTest.text(c, R.id.caption) : null;
	}

	@Test
	public void photoFolderPagesThroughItsPhotosWithCaptionsAndSkipsOneThatFails() throws Exception {
		// Taps story 1101 in folder G10, and startNext then builds the activity that the tap
		// launched, here the image viewer.
		StoryViewerTest.tapStory(openFolder("G10"), "1101");
		final ImageViewerActivity viewer = (ImageViewerActivity) startNext();
		final ContentViewGroup pages = (ContentViewGroup) viewer.findViewById(R.id.imageviewer_layout);
		View top = viewer.getWindow().getDecorView();
		// title_count joins the photo title and its position, for example "Sunrise over the
		// harbour" and "1 of 4".
		assertEquals("Sunrise over the harbour  1 of 4", StoryViewerTest.text(top, R.id.title_count));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Boats leave the harbour at first light.".equals(caption(pages));
			}
		});

		// Settling after the swipe ends the page change before the title and caption are read.
		StoryViewerTest.swipeLeft(pages);
		StoryViewerTest.settle(pages);
		assertEquals("Autumn in the hills  2 of 4", StoryViewerTest.text(top, R.id.title_count));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "The valley turns red and gold.".equals(caption(pages));
			}
		});
		// The first tap on the page hides the caption and the second tap shows it again.
		pages.getCurrentScreenView().performClick();
		assertNull(caption(pages));
		pages.getCurrentScreenView().performClick();
		assertEquals("The valley turns red and gold.", caption(pages));

		// The slide show moves on after its delay; the third photo is missing on the server, so
		// its error skips it at once.
		shadowOf(viewer).clickMenuItem(R.id.slide_show);
		// Advancing the main looper's clock by 4100 ms lets the slide show's delay run out. The
		// screen index then moves from 1 (photo two), past the failing third photo, to 3, which is
		// the zero-based index of the fourth photo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pages.getCurrentScreen() == 3;
			}
		});
		assertEquals("Market day  4 of 4", StoryViewerTest.text(top, R.id.title_count));
	}

	@Test
	public void videoStoryPlaysTheMediaTheServerResolves() throws Exception {
		StoryViewerTest.tapStory(openFolder("G11"), "1111");
		ItemViewerActivity story = (ItemViewerActivity) startNext();
		story.findViewById(R.id.story_video).performClick();
		// The tap only queues an intent, so resolveActivity confirms it maps to VideoViewActivity
		// before the test starts that activity by hand.
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), app.getPackageManager().resolveActivity(play, 0).activityInfo.name);

		VideoViewActivity video = start(VideoViewActivity.class, play);
		final VideoView surface = (VideoView) video.findViewById(R.id.surface_view);
		// The video path is set only after the server has resolved the media, so the test polls
		// until it is non-null.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(surface).getVideoPath() != null;
			}
		});
		assertEquals("clip", server.getRequests("video").get(0).get("id"));
		assertTrue(shadowOf(surface).getVideoPath().endsWith("/media/clip.mp4"));
	}

	@Test
	public void audioRowTapPlaysItsUrl() throws Exception {
		BaseItemListActivity folder = openFolder("G12");
		int row = StoryViewerTest.rowOf(folder, "1121");
		ListView list = (ListView) folder.getContentView();
		String url = ((BaseItem) list.getItemAtPosition(row)).getAudioUrl();
		assertTrue(url.endsWith("/tune.wav"));
		// ShadowMediaPlayer needs media info registered for a data source before it can play that
		// source. Here 2000 is the duration in ms and 0 is the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		list.performItemClick(null, row, row);
		assertTrue(ContentUtils.isPlayingAudio(url));
	}
}
