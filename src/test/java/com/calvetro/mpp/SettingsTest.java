/*
 * Robolectric tests that open SettingsActivity, change a preference by clicking its row as a user
 * does, and then check the effect elsewhere. They look at the story viewer, home, the navigator
 * class, or the requests the stub server recorded. click and pick idle the main looper after each
 * tap so dialogs and started activities appear before the next step. settle waits for server
 * traffic to stop, so a test's late requests do not show up in the next one.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.calvetro.mpp.widget.NavigatorLayout1;
import com.calvetro.mpp.widget.ThumbnailImageView;

import stubserver.MppStubServer;

public class SettingsTest extends AppTestBase {
	@After
	public void dupItemsOff() {
		// a property, not a preference: it would outlive the test
		Configuration.SetProperty("dupitemenabled", "0");
	}

	/** Taps the preference's row as the user does. */
	static void click(SettingsActivity settings, String key) {
		// Rows are matched to the preference by identity, so the index clicked is the row that
		// holds it, whatever headers come before it.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a list preference and picks the entry of the value. */
	static void pick(SettingsActivity settings, String key, String value) {
		click(settings, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The value's index among the entry values is also its row in the dialog's list.
		dialog.getListView().performItemClick(null, ((ListPreference) settings.findPreference(key)).findIndexOfValue(value), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app stops calling the server, so no request of this test runs into the next. */
	static void settle(MppStubServer server) throws InterruptedException {
		// Each round idles the looper 50 times with 20 ms sleeps and repeats while the request
		// count changed during the round. For example, with 7 requests before and 9 after a round,
		// another round runs; with 9 again after that, the loop stops.
		for (int seen = -1; seen != server.getRequests().size();) {
			seen = server.getRequests().size();
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
	}

	private SettingsActivity settings() {
		return start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
	}

	private void firstRunWithStories() throws Exception {
		firstRun();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ItemsDataCache.getInstance().getBookmarkItemById("G1") != null
						&& ItemsDataCache.getInstance().getBookmarkItemById("G1").getItemsCount() > 0;
			}
		});
	}

	static void find(View v, Class<?> c, List<View> out) {
		// Only the view's own visibility is checked, so a visible view under a hidden parent is
		// still collected.
		if (c.isInstance(v) && v.getVisibility() == View.VISIBLE)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), c, out);
	}

	@Test
	public void textSizeChangesTheStoryViewer() throws Exception {
		firstRunWithStories();
		pick(settings(), "text_size", "20.0");

		ItemViewerActivity viewer = start(ItemViewerActivity.class,
				new Intent(app, ItemViewerActivity.class).putExtra("BOOKMARKID", "G1").putExtra("STORY_ID", "1001"));
		View story = ((ContentViewGroup) viewer.findViewById(R.id.story_layout)).getCurrentScreenView();
		// The viewer's text size must equal 20 sp in pixels for this display, to within 0.01.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, viewer.getResources().getDisplayMetrics());
		assertEquals(px, ((TextView) story.findViewById(R.id.story_text)).getTextSize(), 0.01f);
	}

	@Test
	public void anotherEditionGetsAnAccountOfItsOwn() throws Exception {
		firstRunWithStories();
		// Earlier traffic is allowed to finish first, so the last create request is the one this
		// edition switch sent.
		settle(server);
		click(settings(), "sel_edition");
		android.app.Activity setup = startNext();
		((android.widget.ListView) setup.findViewById(R.id.category_list)).performItemClick(null, 1, 1);
		assertTrue(startNext() instanceof ContentListActivity);
		List<Map<String, String>> creates = server.getRequests("create");
		assertEquals("1", creates.get(creates.size() - 1).get("recreate"));
		assertEquals("en-GB", creates.get(creates.size() - 1).get("l"));
	}

	@Test
	public void anotherEditionWhoseAccountFailsShowsTheAccountError() throws Exception {
		firstRunWithStories();
		settle(server);
		click(settings(), "sel_edition");
		final android.app.Activity setup = startNext();
		// The server is stopped before the pick, so the account request fails; the finally block
		// restarts it for later tests.
		server.stop();
		try {
			((android.widget.ListView) setup.findViewById(R.id.category_list)).performItemClick(null, 1, 1);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return setup.findViewById(R.id.retry) != null;
				}
			});
			assertTrue(StartTest.texts(setup.getWindow().getDecorView()).contains(setup.getString(R.string.create_account_error)));
		} finally {
			server.restart();
		}
	}

	@Test
	public void imagesOffLeavesListThumbnailsEmpty() throws Exception {
		firstRunWithStories();
		click(settings(), "images");
		assertFalse(AppSettings.getInstance().getDownloadImages());

		final ContentListActivity home = start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		final List<View> thumbs = new ArrayList<View>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				thumbs.clear();
				find(home.getWindow().getDecorView(), ThumbnailImageView.class, thumbs);
				return thumbs.size() > 0;
			}
		});
		for (View thumb : thumbs)
			assertEquals(R.drawable.thumb, shadowOf(((ThumbnailImageView) thumb).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void diagnosticsNavigatorLayoutIsUsedByHome() throws Exception {
		firstRunWithStories();
		Diagnostics.getInstance().setEnabled(true, true);
		pick(settings(), "navlayout", "1");

		ContentListActivity home = start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		assertTrue(home.getNavigator() instanceof NavigatorLayout1);
	}

	@Test
	public void diagnosticsNewAccountWithDuplicateItemsRecreatesAndReloadsTheTree() throws Exception {
		Configuration.setApplicationContext(app); // as at start-up, so the switch is stored
		Diagnostics.getInstance().setEnabled(true, true);
		SettingsActivity settings = settings();
		click(settings, "dupitems");
		// Counts taken before forcing the new account make get(creates) and get(updates) the first
		// requests sent after it.
		final int creates = server.getRequests("create").size(), updates = server.getRequests("update").size();
		click(settings, "forcenewacct");

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The tree counts as reloaded once there are more than two bookmarks and the
				// progress dialog is gone.
				return GroupDataCache.getInstance().getBookmarkCount() > 2 && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("1", server.getRequests("create").get(creates).get("recreate"));
		// the reload is the root fetch, which sends the tokens only with duplicate items on
		Map<String, String> reload = server.getRequests("update").get(updates);
		assertEquals(AppSettings.getInstance().getUser(), reload.get("user"));
		assertFalse(reload.containsKey("remain"));
		assertTrue(reload.containsKey("tokens"));
		assertFalse(reload.containsKey("noitems"));
		// the tree goes on loading through the server's <remain> chain
		settle(server);
	}
}
