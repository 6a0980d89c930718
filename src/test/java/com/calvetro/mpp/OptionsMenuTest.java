/*
 * Each test starts from home(), which waits after the first run until folder G1 has stories in
 * ItemsDataCache. It then drains the activity intents already queued on the shadow application, so
 * each later getNextStartedActivity returns only what the test's own action started. The started
 * helper reduces an intent to a short string, and the assertions compare its prefix. Some tests
 * use reflection: they join ItemsDataCache's private activePrepare thread, and they clear
 * AppTestBase's static sServer field after stopping the server.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.LocationUtils;
import com.calvetro.mpp.data.UpgradeManager;
import com.calvetro.mpp.ironman.R;

/**
 * Home's options menu and the screens it leads to: search, offline download and the upgrade
 * notice.
 */
public class OptionsMenuTest extends AppTestBase {

	/** Home after the first run, with the first folder's stories in the cache. */
	private ContentListActivity home() throws Exception {
		ContentListActivity home = firstRun();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Null while the cache has not yet loaded folder G1, and the size check also waits
				// for its stories.
				BookmarkItem top = ItemsDataCache.getInstance().getBookmarkItemById("G1");
				return top != null && top.getItems().size() > 0;
			}
		});
		// Pops queued started activities until none are left, so that the first-run intents do not
		// answer the tests' lookups.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return home;
	}

	/** What an intent starts: its class, or its action; a chooser shows what it wraps. */
	private static String started(Intent i) {
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
			Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
			String[] to = send.getStringArrayExtra(Intent.EXTRA_EMAIL);
			return send.getAction() + " " + (to != null ? to[0] : send.getStringExtra(Intent.EXTRA_TEXT));
		}
		// The regex drops everything up to the last dot, so a short class name such as
		// ".SettingsActivity" becomes "SettingsActivity".
		String s = i.getComponent().getShortClassName().replaceAll(".*\\.", "");
		if (i.hasExtra("BOOKMARKID"))
			s += " " + i.getStringExtra("BOOKMARKID");
		// A GenericDialog intent adds its controller's simple name and WebViewUrl. Help gives
		// "GenericDialog Web <base>/faq.html", and About has no URL, so it reads "GenericDialog
		// About null".
		if (i.hasExtra("ACTIVITYCONTROLLER"))
			s += " " + i.getStringExtra("ACTIVITYCONTROLLER").replaceAll(".*\\.", "") + " " + i.getStringExtra("WebViewUrl");
		return s;
	}

	@Test
	public void eachMenuItemStartsWhatItNames() throws Exception {
		ContentListActivity home = home();
		// onCreateOptionsMenu fills a RoboMenu, so the items can be looked up by id and passed
		// back to onOptionsItemSelected.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// Each row pairs a menu id with the expected start of started() for the intent that item
		// launches. A prefix match lets text after it, such as a story link, pass.
		Object[][] items = {
			{ R.id.settings, "SettingsActivity" },
			{ R.id.browse_feeds, "BrowseActivity" },
			{ R.id.saved_items, "ContentSubActivity GSAVED" },
			{ R.id.about, "GenericDialog About null" },
			{ R.id.help, "GenericDialog Web " + server.getBaseUrl() + "/faq.html" },
			{ R.id.share_app, "android.intent.action.SEND I read the news with Ironman News" },
			{ R.id.share_all, "android.intent.action.SEND City council approves new riverside park" },
			{ R.id.feedback, "android.intent.action.SEND feedback@example.com" },
			{ R.id.support, "android.intent.action.SEND support@example.com" },
			{ R.id.user_generated_content, "android.intent.action.SEND newsdesk@example.com" },
		};
		for (Object[] item : items) {
			assertTrue(menu.findItem((Integer) item[0]).isVisible());
			home.onOptionsItemSelected(menu.findItem((Integer) item[0]));
			// Help first opens a dialog, and only that dialog's FAQs button starts the
			// GenericDialog.
			if ((Integer) item[0] == R.id.help)
				ShadowDialog.getLatestDialog().findViewById(R.id.faqs_btn).performClick();
			String got = started(shadowOf(app).getNextStartedActivity());
			// The actual description is the failure message, so a mismatch shows what was started
			// instead.
			assertTrue(got, got.startsWith((String) item[1]));
		}
	}

	@Test
	public void searchListsTheMatchingStoryOnlyAndOpensIt() throws Exception {
		ContentListActivity home = home();
		// a story the app has not fetched yet: only the server's search (MppSearch) finds it
		String id = server.addStory("F3", "Glacier drones map melting ice", "<p>A survey by drones.</p>");
		// onSearchRequested opens the app's search dialog, and ShadowDialog returns it as the
		// latest dialog.
		home.onSearchRequested();
		Dialog search = ShadowDialog.getLatestDialog();
		final TextView matches = (TextView) search.findViewById(R.id.matches);
		final ListView list = (ListView) search.findViewById(R.id.results_list);
		((EditText) search.findViewById(R.id.search_text)).setText("glacier");
		search.findViewById(R.id.btn_search).performClick();
		// The matches text is empty until the search has answered, so a non-empty text marks the
		// end of the search.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return matches.getText().length() > 0;
			}
		});
		assertTrue(list.getCount() > 0);
		// Every result row must be the newly added story, not merely include it.
		for (int i = 0; i < list.getCount(); i++)
			assertEquals("Glacier drones map melting ice", ((BaseItem) list.getItemAtPosition(i)).getTitle());

		// Tapping row 0 must open the viewer under bookmark GSEARCH, with the story's id in
		// STORY_ID.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals("ItemViewerActivity GSEARCH", started(viewer));
		assertEquals(id, viewer.getStringExtra("STORY_ID"));
	}

	@Test
	public void searchWithNoMatchShowsTheEmptyResult() throws Exception {
		home();
		// An ACTION_SEARCH intent with a "query" extra runs the search on start, with no typing in
		// the dialog.
		start(ContentListActivity.class, new Intent(Intent.ACTION_SEARCH).setClass(app, ContentListActivity.class).putExtra("query", "zebra"));
		final TextView matches = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.matches);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return matches.getText().length() > 0;
			}
		});
		assertEquals(app.getString(R.string.no_stories_available), matches.getText().toString());
		assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.results_list)).getCount());
	}

	@Test
	public void getAllStoriesFetchesEveryFullStoryThenReadsWithoutTheServer() throws Exception {
		ContentListActivity home = home();
		// the first run's follow-up updates are over when none came for a second
		final long[] last = { 0, System.currentTimeMillis() };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (server.getRequests("update").size() != last[0]) {
					last[0] = server.getRequests("update").size();
					last[1] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - last[1] > 1000;
			}
		});
		// Counts stories that still need full text, have a full-story link and are not paid, in
		// folders GroupDataCache knows. The lists are copied first so the loop does not walk the
		// cache's own lists.
		int stories = 0;
		for (BookmarkItem folder : new ArrayList<BookmarkItem>(ItemsDataCache.getInstance().getAllBookmarkItems()))
			if (GroupDataCache.getInstance().getBookmarkById(folder.Id) != null)
				for (BaseItem story : new ArrayList<BaseItem>(folder.getItems()))
					if (story.needsFullStory() && story.getFullStoryLink() != null && !story.isPaid())
						stories++;
		// A RoboMenu item carrying the get_all_stories id is enough to select it here.
		home.onOptionsItemSelected(new RoboMenu(home).add(0, R.id.get_all_stories, 0, ""));
		Dialog offline = ShadowDialog.getLatestDialog();
		final View action = offline.findViewById(R.id.action_btn);
		// The action button stays disabled until the dialog is ready.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return action.isEnabled();
			}
		});
		// activePrepare is a private Thread on the cache. Joining it for at most 20000 ms lets it
		// finish before the download starts.
		Field prepare = ItemsDataCache.class.getDeclaredField("activePrepare");
		prepare.setAccessible(true);
		((Thread) prepare.get(ItemsDataCache.getInstance())).join(20000);
		action.performClick();
		final TextView category = (TextView) offline.findViewById(R.id.current_cat);
		// The current_cat label switching to the ready_offline_complete string marks the end of
		// the download.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return category.getText().toString().equals(app.getString(R.string.ready_offline_complete));
			}
		});

		// After the download, no story may still meet the earlier condition. At least 4 non-empty
		// known folders and at least 6 counted stories are required, and the server must have had
		// at least one content request per counted story.
		int folders = 0;
		for (BookmarkItem folder : new ArrayList<BookmarkItem>(ItemsDataCache.getInstance().getAllBookmarkItems())) {
			if (GroupDataCache.getInstance().getBookmarkById(folder.Id) == null || folder.getItems().isEmpty())
				continue;
			folders++;
			for (BaseItem story : new ArrayList<BaseItem>(folder.getItems()))
				assertFalse(folder.Id + "/" + story.getId(), story.needsFullStory() && story.getFullStoryLink() != null && !story.isPaid());
		}
		assertTrue("" + folders, folders > 3);
		assertTrue(stories > 5);
		assertTrue(server.getRequests("content").size() >= stories);

		// With the server stopped, story 1002 of G1 must still carry its full HTML ("winds near 90
		// km/h"), so the text comes from what the download stored.
		server.stop();
		try {
			start(ItemViewerActivity.class, new Intent(app, ItemViewerActivity.class).putExtra("BOOKMARKID", "G1").putExtra("STORY_ID", "1002"));
			BaseItem story = ItemsDataCache.getInstance().getBookmarkItemById("G1").getItem("1002");
			assertTrue(story.getHtmlText(), story.getHtmlText().contains("winds near 90 km/h"));
		} finally {
			// the next test starts a new stand-in server
			Field shared = AppTestBase.class.getDeclaredField("sServer");
			shared.setAccessible(true);
			shared.set(null, null);
		}
	}

	@Test
	public void anUpgradeForThisVersionShowsTheUpgradeScreen() throws Exception {
		// the app's folder on the SD card, where the APK is downloaded
		new File(Environment.getExternalStorageDirectory(), "ironman").mkdirs();
		home();
		// The test waits first until the upgrade is known and then until its APK is downloaded.
		// Only then does it start home again, so the dialog is checked on a fresh start.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UpgradeManager.upgradeExists();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UpgradeManager.getInstance().getUpgradeItem().isApkDownloaded();
			}
		});
		start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals("A new version of the app is available.", ((TextView) upgrade.findViewById(R.id.upgrade_text)).getText().toString());

		upgrade.findViewById(R.id.upgrade_btn).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		// The install intent must be ACTION_VIEW with the APK MIME type.
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
	}

	@Test
	public void noUpgradeScreenWhenThisVersionIsNewer() throws Exception {
		// Raising the installed versionName to "100.0" through the shadow package manager makes
		// this app newer than the upgrade on offer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "100.0";
		home();
		// Waits until upgrade.xml has been requested, then sleeps 500 ms before home starts again
		// so the app can handle the answer.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String[] r : server.getRequests())
					if (r[0].endsWith("upgrade.xml"))
						return true;
				return false;
			}
		});
		Thread.sleep(500);
		start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		assertFalse(UpgradeManager.upgradeExists());
		// Passes when there is no dialog at all, or when the latest dialog has no upgrade_text
		// view.
		assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_text));
	}

	@Test
	public void aLocationFolderAsksForThePositionAndSendsIt() throws Exception {
		final ContentListActivity local = home();
		// Enables the network provider on the shadow LocationManager, because the fix simulated
		// below is tagged with that provider.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Local opens in place from home's More Sections
		((Gallery) ((ViewGroup) local.getNavigator()).getChildAt(1)).setSelection(local.getNavigator().getAdapter().getGroupIndex("G7"));
		waitFor(StartTest.shows(local, "Local"));
		StartTest.click(local, "Local");
		final Dialog locating = ShadowDialog.getLatestDialog();
		// Tapping Local shows the determining_position dialog while no position is known.
		assertTrue(locating.isShowing() && locating.findViewById(R.id.determining_position) != null);

		// LocationUtils later reports this fix as "51.5,-0.1", and the same form goes into the ll
		// query parameter.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.1);
		shadowOf(lm).simulateLocation(fix);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !locating.isShowing();
			}
		});
		assertEquals("51.5,-0.1", LocationUtils.getGeoLocation(app).toString());
		// the folder's page (src with ${location}) is asked for again with the position
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				WebView page = (WebView) local.findViewById(R.id.webview_instance);
				// String.valueOf turns a null URL into "null", so endsWith cannot throw before any
				// page has loaded.
				return page != null && String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/full/1251?ll=51.5,-0.1");
			}
		});
	}
}
