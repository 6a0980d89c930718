/*
 * Drives the story viewer under Robolectric, from a tap on a folder's list to the
 * ItemViewerActivity that tap starts. rowOf finds a story by id or title fragment, tapStory clicks
 * it, and startNext from the test base hands back the activity it started. Content arrives after
 * the tap, so list and text checks go through waitFor polls instead of reading once. The tests
 * cover the short then full story text, swiping to the next story, a kept text size, save and
 * unsave, a paid story unlocked by sign-in, and a stock quote page.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.StockView;

public class StoryViewerTest extends AppTestBase {
	/**
	 * Clicks the row rowOf found, passing it as both position and id, and returns it so a caller
	 * can look at the rows after it.
	 */
	static int tapStory(BaseItemListActivity list, String storyId) throws Exception {
		int row = rowOf(list, storyId);
		((ListView) list.getContentView()).performItemClick(null, row, row);
		return row;
	}

	/** The row of the story (by id or part of its title), once the folder's list shows it. */
	static int rowOf(final BaseItemListActivity list, final String storyId) throws Exception {
		// A one-element array lets the anonymous Callable record the row; -1 means no match yet.
		final int[] pos = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// While the folder is still loading, the content view may not be a ListView, and
				// this poll then reports false.
				if (list.getContentView() instanceof ListView) {
					ListView l = (ListView) list.getContentView();
					for (int i = 0; i < l.getCount(); i++) {
						Object o = l.getItemAtPosition(i);
						// An exact id or any title containing the text matches. The loop does not
						// stop at a match, so the last matching row wins.
						if (o instanceof BaseItem && (((BaseItem) o).getId().equals(storyId) || ((BaseItem) o).getTitle().contains(storyId)))
							pos[0] = i;
					}
				}
				return pos[0] >= 0;
			}
		});
		return pos[0];
	}

	/**
	 * firstRun gives the home list; the tapped story's viewer is the next activity started.
	 */
	ItemViewerActivity openFromHome(String storyId) throws Exception {
		tapStory(firstRun(), storyId);
		return (ItemViewerActivity) startNext();
	}

	/**
	 * A missing id or a view that is not a TextView makes this throw, so a wrong id fails the test
	 * at once.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The story's text; a draw splits it into the lines beside its picture and the rest. */
	static String storyText(View story) {
		// Drawing forces the layout that splits the text between the part beside the picture and
		// the rest. The size is kept at 1x1 or more because createBitmap rejects a zero width or
		// height. Joining the partial part first and the rest second rebuilds the text in reading
		// order.
		story.draw(new Canvas(Bitmap.createBitmap(Math.max(1, story.getWidth()), Math.max(1, story.getHeight()), Bitmap.Config.ARGB_8888)));
		return text(story, R.id.story_text_partial) + text(story, R.id.story_text);
	}

	/**
	 * Each poll reads getCurrentView again, so a page that was replaced in the meantime is still
	 * checked.
	 */
	static void waitStoryText(final ItemViewerActivity viewer, final String part) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return storyText(viewer.getCurrentView()).contains(part);
			}
		});
	}

	/** A finger flick from right to left across the view. */
	static void swipeLeft(View v) {
		// The flick starts at 90% of the width, then moves 12% further left every 10 ms six times
		// (0.9 - 6 * 0.12 = 0.18), and lifts at 70 ms at 18%. That is 72% of the width in 70 ms,
		// all at half height.
		long t = SystemClock.uptimeMillis();
		float w = v.getWidth();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 6; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.12f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, w * 0.18f, y, 0));
	}

	/**
	 * Forty steps of 100 ms give 4 s of main looper time. computeScroll runs after each step, so
	 * the pager's scroll animation keeps moving until it lands.
	 */
	static void settle(View v) throws Exception {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			v.computeScroll();
		}
	}

	@Test
	public void storyTappedOnHomeShowsItsTextThenTheFullStoryAndSwipesToTheNext() throws Exception {
		ContentListActivity home = firstRun();
		// The row is kept so the story after it can be found in the list further down.
		int row = tapStory(home, "1001");
		final ItemViewerActivity viewer = (ItemViewerActivity) startNext();
		View story = viewer.getCurrentView();
		assertEquals("City council approves new riverside park", text(story, R.id.story_title));
		assertFalse(text(story, R.id.story_timestamp).isEmpty());
		// This text is already there when the viewer opens; the wait below is for text that only
		// the full story holds.
		assertTrue(storyText(story).contains("The council voted 7-2"));

		waitStoryText(viewer, "Work starts in spring");
		// The full story counts as fetched if any recorded content request has a url ending in
		// /full/1001.
		boolean asked = false;
		for (Map<String, String> p : server.getRequests("content"))
			asked |= p.get("url").endsWith("/full/1001");
		assertTrue(asked);

		ListView list = (ListView) home.getContentView();
		// The story that follows is the first BaseItem after the tapped row, and any other kind of
		// row in between is skipped.
		Object next = list.getItemAtPosition(row + 1);
		for (int i = row + 2; !(next instanceof BaseItem); i++)
			next = list.getItemAtPosition(i);
		View pages = viewer.findViewById(R.id.story_layout);
		swipeLeft(pages);
		settle(pages);
		assertEquals(((BaseItem) next).getTitle(), text(viewer.getCurrentView(), R.id.story_title));
		// After one swipe, the position label in the activity's window starts with 2.
		assertTrue(text(viewer.getWindow().getDecorView(), R.id.position_text).startsWith("2"));
	}

	@Test
	public void textSizeFromTheMenuChangesTheStoryTextAndIsKept() throws Exception {
		ItemViewerActivity viewer = openFromHome("1002");
		shadowOf(viewer).clickMenuItem(R.id.text_size);
		TextSizeActivity sizes = (TextSizeActivity) startNext();
		((ListView) sizes.findViewById(R.id.content)).performItemClick(null, 4, 4);
		sizes.findViewById(R.id.ok_btn).performClick();
		// Robolectric does not pass results back on its own, so the size activity's result code
		// and intent are handed to the viewer here.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, shadowOf(sizes).getResultCode(),
				shadowOf(sizes).getResultIntent());
		// Dividing the text size in pixels by scaledDensity gives sp.
		float sp = app.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(20f, ((TextView) viewer.getCurrentView().findViewById(R.id.story_text)).getTextSize() / sp, 0.01f);

		// A new viewer started from the same intent shows the size was stored, not just applied to
		// the open page.
		ItemViewerActivity again = start(ItemViewerActivity.class, viewer.getIntent());
		assertEquals(20f, ((TextView) again.getCurrentView().findViewById(R.id.story_text)).getTextSize() / sp, 0.01f);
	}

	@Test
	public void saveAndUnsaveFromTheNavBarFillAndEmptyTheSavedFolder() throws Exception {
		ItemViewerActivity viewer = openFromHome("1003");
		View save = viewer.findViewById(R.id.nav_save);
		View unsave = viewer.findViewById(R.id.nav_unsave);
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(View.GONE, unsave.getVisibility());

		save.performClick();
		// Saving puts the story in the folder with bookmark id GSAVED.
		assertEquals("GSAVED", ItemsDataCache.getInstance().getBookmarkForSaved().Id);
		assertNotNull(ItemsDataCache.getInstance().getBookmarkForSaved().getItem("1003"));
		// After a save the bar offers unsave; after an unsave it offers save again.
		assertEquals(View.VISIBLE, unsave.getVisibility());

		unsave.performClick();
		assertNull(ItemsDataCache.getInstance().getBookmarkForSaved().getItem("1003"));
		assertEquals(View.VISIBLE, save.getVisibility());
	}

	@Test
	public void paidStoryAsksForTheSubscriptionAndShowsTheFullStoryAfterSignIn() throws Exception {
		ItemViewerActivity viewer = openFromHome("1004");
		View story = viewer.getCurrentView();
		View subscribe = story.findViewById(R.id.subscription_up);
		assertEquals(View.VISIBLE, subscribe.getVisibility());
		// Before sign-in the page shows only the opening text of the paid story.
		assertTrue(storyText(story).contains("a line-by-line look"));

		subscribe.performClick();
		final AuthActivity auth = (AuthActivity) startNext();
		IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
		// The request code tells the viewer, when the result comes back, that it came from the
		// subscription sign-in.
		assertEquals(ItemViewerActivity.ITEM_RC_SUBSCRIPTION, asked.requestCode);
		((EditText) auth.findViewById(R.id.username)).setText("reader");
		((EditText) auth.findViewById(R.id.password)).setText("wrong");
		// A wrong password shows the error toast and leaves the sign-in screen open.
		auth.findViewById(R.id.btn_done).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Invalid subscriber name or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
		assertFalse(auth.isFinishing());

		((EditText) auth.findViewById(R.id.password)).setText("secret");
		auth.findViewById(R.id.btn_done).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return auth.isFinishing();
			}
		});
		// get(1) is the second auth request, the one sent with the right password.
		assertEquals("reader", server.getRequests("auth").get(1).get("user"));
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// Handing RESULT_OK back is what makes the viewer load the full paid story.
		shadowOf(viewer).receiveResult(asked.intent, Activity.RESULT_OK, null);
		waitStoryText(viewer, "The budget raises the fuel duty");
	}

	@Test
	public void stockTappedInItsFolderShowsTheQuote() throws Exception {
		firstRun();
		// The stocks folder opens straight from its BOOKMARKID extra; firstRun runs first and its
		// result is not used.
		ContentSubActivity stocks = start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "G14"));
		tapStory(stocks, "(AAPL)");
		ItemViewerActivity viewer = (ItemViewerActivity) startNext();
		View quote = viewer.getCurrentView();
		// A quote opens as a StockView, not as a story page, with the price, open and day's range
		// in their own fields.
		assertTrue(quote instanceof StockView);
		assertEquals("Apple Inc", text(quote, R.id.stock_title));
		assertEquals("189.20", text(quote, R.id.stock_price));
		assertEquals("187.00", text(quote, R.id.stock_open));
		assertEquals("186.50 - 190.10", text(quote, R.id.stock_daysrange));
	}
}
