/*
 * Tests the favourites catalog after first run, using the catalog list once it has rows. They
 * check the folder rows, that a folder expands to show its feeds and collapses back, and that
 * starring a feed out of and back into home shows in GroupDataCache and in the server's user tree.
 * Rows are found by their Label, and a star tap first lays the list out so its row views exist.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentWrapper;

/** Manage favourites: the catalog, its folders, and starring a feed in or out of home. */
public class BrowseTest extends AppTestBase {
	/**
	 * The catalog's ListView, set in openCatalog before each test.
	 */
	private ListView list;

	@Before
	public void openCatalog() throws Exception {
		firstRun();
		BrowseActivity browse = start(BrowseActivity.class, new android.content.Intent(app, BrowseActivity.class));
		list = (ListView) browse.findViewById(R.id.content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
	}

	@Test
	public void theCatalogListsTheFoldersWithTheirStateAndAFolderExpandsAndCollapses() {
		int folders = list.getCount();
		// row returns -1 for a missing label, so this fails if any folder is absent.
		assertTrue(row("Top News") >= 0 && row("Entertainment") >= 0 && row("Sports") >= 0);
		click(row("Business"));
		// An expanded folder's first feed sits right after its row; for Business that is F3,
		// subscribed.
		ContentWrapper feed = (ContentWrapper) list.getItemAtPosition(row("Business") + 1);
		assertEquals("F3", feed.Id);
		assertTrue(feed.IsFavorite);
		click(row("Business"));
		// A second click collapses the folder, restoring the original row count.
		assertEquals(folders, list.getCount());
	}

	/** Every catalog feed starts subscribed for the edition, so the star first takes one out, then puts it back. */
	@Test
	public void unstarringAFeedRemovesItFromHomeAndStarringAddsItBack() throws Exception {
		click(row("Entertainment"));
		star("Entertainment");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the feed to leave the cache and for its row to show as not starred, as
				// the two change separately.
				return GroupDataCache.getInstance().getFeedById("F6") == null
						&& !((ContentWrapper) list.getItemAtPosition(row("Entertainment") + 1)).IsFavorite;
			}
		});
		// The server's tree for the user no longer holds the feed under its folder, G5/F6.
		assertFalse(server.getUserTree(AppSettings.getInstance().getUser()).contains("G5/F6"));
		star("Entertainment");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GroupDataCache.getInstance().getFeedById("F6") != null;
			}
		});
		assertTrue(server.getUserTree(AppSettings.getInstance().getUser()).contains("G5/F6"));
	}

	private int row(String label) {
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(((ContentWrapper) list.getItemAtPosition(i)).Label))
				return i;
		// -1 means no row has that label.
		return -1;
	}

	private void click(int position) {
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the star of the feed row on screen that shows label. */
	private void star(String label) {
		// Without a measure and layout, the ListView has no child views to search. The tall
		// 4000-pixel height lets many rows be laid out at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View star = list.getChildAt(i).findViewById(R.id.favorites_image);
			// Only feed rows have a favorites_image, and the first feed row whose title matches is
			// tapped.
			if (star != null && label.equals(((TextView) list.getChildAt(i).findViewById(R.id.browse_title)).getText().toString())) {
				star.performClick();
				return;
			}
		}
		throw new AssertionError(label + " not on screen");
	}
}
