/*
 * Robolectric tests of ad slots and analytics, run against the stub server. They cover the top
 * slot's image, reports, click and close button, the inline list ad after the third story, the
 * retries of third-party slots, and the events sent to the analytics collectors. The server keeps
 * its report list across tests, so each test that checks reports first stores the list's size in
 * mReports, and reported() looks only past that point. openFirstStory stores the viewer it starts
 * in mViewer for the share test, and the views under test are found by depth-first searches of the
 * view tree.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.calnenix.mobile.analytics.CalnenixDataCollector;
import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.AdView;
import com.calvetro.mpp.widget.NavigatorAdapter;
import com.calvetro.xad.XadView;
import com.flurry.android.FlurryAgent;

public class AdsTest extends AppTestBase {
	/**
	 * Index into the server's ad report list where the current test's reports begin.
	 */
	private int mReports;
	/**
	 * Set by openFirstStory; only valid after it has run in the same test.
	 */
	private ItemViewerActivity mViewer;

	/** Selects the folder's tab in the home navigator as a user's swipe does. */
	private static void showTab(ContentListActivity home, String folderId) {
		Gallery g = gallery(home.findViewById(R.id.navigator));
		// The selection is made by the adapter's index for the folder, and the idle runs the
		// posted work that selecting a tab triggers.
		g.setSelection(((NavigatorAdapter) g.getAdapter()).getGroupIndex(folderId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Gallery gallery(View v) {
		if (v instanceof Gallery)
			return (Gallery) v;
		// A plain View fails the ViewGroup check and falls through to null, and the first match in
		// child order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Gallery g = gallery(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	/** Whether the stand-in got an ad report of the type since the test began (the server outlives a test). */
	private boolean reported(String type) {
		// The match is a prefix test on element 1 of each report, so callers pass types such as
		// "view," with the comma to match that exact start.
		for (String[] r : server.getAdReports().subList(mReports, server.getAdReports().size()))
			if (r[1].startsWith(type))
				return true;
		return false;
	}

	/**
	 * The fixed slots alone: an inline list ad takes the list's one ad item (AdvertisingCache
	 * keeps one a placement) for the first folder shown.
	 */
	private void withoutInlineAds() {
		// commit writes synchronously, so the setting is in place before firstRun reads it.
		app.getSharedPreferences("app_settings", 0).edit().putString("ads_articles_show", "0").commit();
	}

	@Test
	public void anMppFolderShowsTheServersAdReportsItsViewAndClickAndOpensItsLink() throws Exception {
		withoutInlineAds();
		// Clears recorded events so the later ad_impression check sees only this test's.
		FlurryAgent.reset();
		// Taken before firstRun, so every report this test causes falls past the mark.
		mReports = server.getAdReports().size();
		final ContentListActivity home = firstRun();
		showTab(home, "G2");
		final AdView top = (AdView) home.findViewById(R.id.ad_layout_top);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for a loaded image in the slot as well as both the view and audit reports,
				// since these arrive independently.
				return top.getChildCount() > 0 && ((ImageView) top.getChildAt(0)).getDrawable() != null && reported("view,")
						&& reported("audit");
			}
		});
		List<Map<String, String>> asked = server.getRequests("ads");
		// The latest ads request names the shown folder's tab; G2 is "Business".
		assertEquals("Business", asked.get(asked.size() - 1).get("tab"));
		assertTrue(FlurryAgent.getEvents().toString().contains("ad_impression"));

		// The click must both report and start an ACTION_VIEW to the ad's story link.
		top.performClick();
		assertTrue(reported("click,"));
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.getBaseUrl() + "/story/1021", link.getDataString());
	}

	@Test
	public void theCloseButtonShowsOnTheTopAdAndClosesIt() throws Exception {
		withoutInlineAds();
		firstRun();
		// The layout setting applies when the activity is created, so a new ContentListActivity is
		// started after it is set.
		AppSettings.getInstance().set_navigator_layout("2");
		ContentListActivity home = start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		NavigatorsTest.waitShown(home, "Business");
		NavigatorsTest.tap(NavigatorsTest.find(home.getWindow().getDecorView(), "Business"));
		final AdView top = (AdView) home.findViewById(R.id.ad_layout_top);
		final View close = home.findViewById(R.id.close_ad);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return close.isShown() && top.getChildCount() > 0;
			}
		});
		Rect ad = new Rect();
		Rect button = new Rect();
		top.getGlobalVisibleRect(ad);
		close.getGlobalVisibleRect(button);
		// The close button's visible rectangle must lie wholly inside the ad's; the message prints
		// both.
		assertTrue(ad + " " + button, ad.contains(button));

		close.performClick();
		assertEquals(0, top.getChildCount());
	}

	@Test
	public void aListShowsTheServersAdAfterItsThirdStory() throws Exception {
		final ContentListActivity home = firstRun();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = list(home.findViewById(R.id.content_layout));
				int stories = 0;
				// The list is null until content arrives, and the guard then makes this poll
				// return false.
				for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					if (item instanceof AdvertisingCache.AdvertisingItem) {
						// Asserting the count at the first ad item fails at once, instead of
						// timing out, if the ad sits elsewhere.
						assertEquals(3, stories);
						// the user scrolls to it
						list.setSelection(i);
						// ListView holds child views only for visible rows, so the child index is
						// offset by the first visible position.
						View row = list.getChildAt(i - list.getFirstVisiblePosition());
						return row instanceof AdView && ((AdView) row).getChildCount() > 0
								&& ((ImageView) ((AdView) row).getChildAt(0)).getDrawable() != null;
					}
					if (item instanceof BaseItem)
						stories++;
				}
				return false;
			}
		});
	}

	@Test
	public void aThirdPartyFolderRetriesNoAdFourTimesThenClosesItsSlot() throws Exception {
		retriesFourTimesThenCloses("G3", AdMarvelView.class);
	}

	@Test
	public void anXadFolderAsksTheXadServerFourTimesThenClosesItsSlot() throws Exception {
		retriesFourTimesThenCloses("G4", XadView.class);
		// One xad request per attempt, so four failed attempts give exactly four.
		assertEquals(4, server.getRequests("local").size());
	}

	/** The folder's top slot holds its provider's view; each no-ad answer is retried on resume. */
	private void retriesFourTimesThenCloses(String folderId, Class<?> providerView) throws Exception {
		withoutInlineAds();
		ContentListActivity home = firstRun();
		showTab(home, folderId);
		AdView top = (AdView) home.findViewById(R.id.ad_layout_top);
		// the list's one ad item (AdvertisingCache keeps one a placement)
		final AdvertisingCache.AdvertisingItem ad = AdvertisingCache.getInstance().getNextAd(folderId, 0);
		// Each round checks that the slot still holds the provider view, waits until the ad's
		// failure count reaches the round's number, then pauses and resumes to trigger the next
		// try. After the fourth failure the slot must be empty.
		for (int i = 0; i < 4; i++) {
			assertTrue(providerView.isInstance(top.getChildAt(0)));
			// A final copy of the count for the anonymous Callable.
			final int failures = i + 1;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ad.getFailureCount() == failures;
				}
			});
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, top.getChildCount());
	}

	@Test
	public void sessionsAndStoryViewsReachTheAnalyticsStandIn() throws Exception {
		FlurryAgent.reset();
		ContentListActivity home = firstRun();
		// The key the app gives the agent when a session opens.
		assertEquals("IRONMANFLURRYKEY", FlurryAgent.getApiKey());
		assertTrue(FlurryAgent.getOpenSessionCount() > 0);
		// The story's id must come back as the data parameter of an item_detail_view event.
		final String id = openFirstStory(home).getId();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (FlurryAgent.Event e : FlurryAgent.getEvents())
					if (e.name.equals("item_detail_view") && id.equals(e.params.get("data")))
						return true;
				return false;
			}
		});
	}

	/** The app's configuration properties, which outlive a test in this class's sandbox. */
	private Map<String, String> properties() throws Exception {
		// getInstance loads the properties first. The field then yields the same map object the
		// app reads, so puts into it change the app's configuration.
		Configuration.getInstance(app);
		Field f = Configuration.class.getDeclaredField("config_properties");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> properties = (Map<String, String>) f.get(null);
		return properties;
	}

	@Test
	public void withoutAFlurryIdAStoryViewReachesCalnenixInstead() throws Exception {
		Map<String, String> properties = properties();
		// put returns the previous id, which the finally block restores because the map outlives
		// this test.
		String flurryId = properties.put("flurry_partnerid", "");
		try {
			FlurryAgent.reset();
			// The title is URL-encoded as UTF-8 because events carry it encoded after "cx.desc=".
			final String title = URLEncoder.encode(openFirstStory(firstRun()).getTitle(), "UTF-8");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (String e : CalnenixDataCollector.getInstance().getEvents())
						if (e.startsWith("cx.ev=screenview") && e.contains("cx.desc=" + title))
							return true;
					return false;
				}
			});
			// With an empty id, none of the story-view events reach FlurryAgent.
			assertEquals(0, FlurryAgent.getEvents().size());
		} finally {
			properties.put("flurry_partnerid", flurryId);
		}
	}

	@Test
	public void theStartTheNewAccountAndAShareWithItsServiceReachCalnenix() throws Exception {
		Map<String, String> properties = properties();
		String flurryId = properties.put("flurry_partnerid", "");
		try {
			openFirstStory(firstRun());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The null check guards isShown until the share button exists.
					return mViewer.findViewById(R.id.story_share) != null && mViewer.findViewById(R.id.story_share).isShown();
				}
			});
			mViewer.findViewById(R.id.story_share).performClick();
			ListView targets = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
			// Every row labelled "E-mail" is tapped; the share must go through that service for
			// the later check.
			for (int i = 0; i < targets.getCount(); i++)
				if (((ISupportShare) targets.getItemAtPosition(i)).getLabel().equals("E-mail"))
					targets.performItemClick(null, i, i);
			String events = CalnenixDataCollector.getInstance().getEvents().toString();
			assertEquals(1, CalnenixDataCollector.getInstance().getSessionCount());
			assertTrue(events, events.contains("cx.ev=appstart&cx.app=Ironman+News"));
			assertTrue(events, events.contains("cx.ev=custom&cx.path=%2Fuser-create"));
			assertTrue(events, events.contains("cx.ev=button") && events.contains("share-service=E-mail"));
		} finally {
			properties.put("flurry_partnerid", flurryId);
		}
	}

	/** Taps the first story of home's list and starts the viewer. */
	private BaseItem openFirstStory(ContentListActivity home) throws Exception {
		ListView list = list(home.findViewById(R.id.content_layout));
		int pos = 0;
		// Skips non-story rows such as ad items to reach the first BaseItem.
		while (!(list.getAdapter().getItem(pos) instanceof BaseItem))
			pos++;
		BaseItem story = (BaseItem) list.getAdapter().getItem(pos);
		list.performItemClick(null, pos, pos);
		// startNext waits for the intent the tap started and launches that activity.
		mViewer = (ItemViewerActivity) startNext();
		return story;
	}

	private static ListView list(View v) {
		// Lists with no adapter or no items are skipped, so the search goes on to a populated
		// list.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}
}
