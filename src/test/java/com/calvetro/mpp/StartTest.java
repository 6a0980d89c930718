/*
 * Robolectric tests of the first launch, home navigation, a failed connection and the edition
 * choice, plus helpers that other tests reuse. Before each test, newDevice clears static device-id
 * fields so every launch counts as a new device. setup launches home and steps through the setup
 * activity, accepting terms or picking an edition row until neither view remains. shows gives a
 * waitFor condition that advances the main looper by 20 ms and looks for text in the page or the
 * navigator. click taps a visible list row by its text, and texts collects the text of visible
 * TextViews in a view tree.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Installation;

public class StartTest extends AppTestBase {
	/** A new install is a new device too: the stand-in keeps accounts by device. */
	@Before
	public void newDevice() throws Exception {
		// Sets any static field named mDeviceId or sID on Configuration or Installation to null,
		// and a class without such a field is simply skipped. set(null, ...) works only on static
		// fields.
		for (Class<?> c : new Class<?>[] { Configuration.class, Installation.class })
			for (String name : new String[] { "mDeviceId", "sID" })
				for (java.lang.reflect.Field f : c.getDeclaredFields())
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						f.set(null, null);
					}
	}

	@Test
	public void firstRunReachesHomeWithTheServersFolders() throws Exception {
		// Counting before the first run makes get(first) the first request of this run, whose last
		// path segment must be "create".
		int first = server.getRequests().size();
		final ContentListActivity home = firstRun();
		waitFor(shows(home, "City council approves new riverside park"));
		assertTrue(texts((View) home.getNavigator()).contains("Top News"));
		assertEquals("create", server.getRequests().get(first)[0].replaceAll(".*/", ""));
		final ImageView thumb = (ImageView) ((View) home.getContentView()).findViewById(R.id.headline_image);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void aFolderExpandsInPlaceOrOpensContentSubActivityAndBackReturns() throws Exception {
		ContentListActivity home = firstRun();
		waitFor(shows(home, "City council approves new riverside park"));
		// The navigator's second child is the Gallery of tabs. Selecting G7 there shows that
		// group's folders on home.
		Gallery tabs = (Gallery) ((ViewGroup) home.getNavigator()).getChildAt(1);
		tabs.setSelection(home.getNavigator().getAdapter().getGroupIndex("G7"));
		waitFor(shows(home, "Lifestyle"));
		// Science expands in place, so its stories appear on home itself.
		click(home, "Science");
		waitFor(shows(home, "Comet visible this weekend"));

		tabs.setSelection(home.getNavigator().getAdapter().getGroupIndex("G40"));
		waitFor(shows(home, "Football"));
		// Football instead starts ContentSubActivity for G41 with NAVIGATOR 4.
		click(home, "Football");
		// Peeking leaves the intent queued, so startNext can still start it.
		Intent intent = shadowOf(app).peekNextStartedActivity();
		assertEquals(ContentSubActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("G41", intent.getStringExtra("BOOKMARKID"));
		assertEquals(4, intent.getIntExtra("NAVIGATOR", 0));
		Activity sub = startNext();
		waitFor(shows((BaseItemListActivity) sub, "NFL Scores"));
		// The Back key is sent as a down and then an up event, and the activity must be finishing
		// after them.
		sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(sub.isFinishing());
	}

	@Test
	public void anUnreachableServerShowsTheConnectionErrorAndRetrySucceeds() throws Exception {
		// With the server stopped before launch, account creation fails and the retry button
		// appears.
		server.stop();
		final Activity setup = setup(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return setup.findViewById(R.id.retry) != null;
			}
		});
		assertTrue(texts(setup.getWindow().getDecorView()).contains(setup.getString(R.string.create_account_error)));
		server.restart();
		setup.findViewById(R.id.retry).performClick();
		waitFor(shows((BaseItemListActivity) startNext(), "City council approves new riverside park"));
	}

	@Test
	public void theChosenEditionIsSentAsL() throws Exception {
		// Row 1 of the edition list must send l=en-GB in the latest create request.
		setup(1);
		BaseItemListActivity home = (BaseItemListActivity) startNext();
		List<java.util.Map<String, String>> creates = server.getRequests("create");
		assertEquals("en-GB", creates.get(creates.size() - 1).get("l"));
		waitFor(shows(home, "UK News"));
	}

	/** Launch through the terms and the push prompt, choosing edition row edition. */
	private Activity setup(int edition) throws Exception {
		start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		Activity setup = startNext();
		// Loops while setup shows the terms (accept_btn) or the edition list. Each pass handles
		// one of them and idles the looper so the next screen can replace it.
		while (setup.findViewById(R.id.accept_btn) != null || setup.findViewById(R.id.category_list) != null) {
			if (setup.findViewById(R.id.accept_btn) != null)
				setup.findViewById(R.id.accept_btn).performClick();
			else {
				ListView editions = (ListView) setup.findViewById(R.id.category_list);
				assertTrue(texts(editions).contains("United Kingdom"));
				editions.performItemClick(null, edition, edition);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return setup;
	}

	/** The page on screen or the navigator shows text. */
	static Callable<Boolean> shows(final BaseItemListActivity activity, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Frames are drawn as the looper's clock moves, so new rows get laid out.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				// The page may be null, and the navigator is checked either way.
				View page = (View) activity.getContentView();
				return (page != null && texts(page).contains(text)) || texts((View) activity.getNavigator()).contains(text);
			}
		};
	}

	/** Taps the row of the page on screen that shows label. */
	static void click(BaseItemListActivity activity, String label) {
		ListView list = (ListView) activity.getContentView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(label)) {
				// Child indexes count from the first visible row, so adding
				// getFirstVisiblePosition gives the adapter position. For example, child 2 with
				// first visible position 5 is position 7.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				// Idling runs what the click posted before the caller checks the result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(label + " not on screen");
	}

	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Only VISIBLE views count, and a hidden group hides its whole subtree. The texts come in
		// depth-first order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
