/*
 * Robolectric tests that run the app's first run and then check what home and its folders show
 * under each navigator layout and list style. Static helpers walk the live view tree: find looks
 * for a visible TextView by exact text, tap clicks it as a user would (through the enclosing list
 * or gallery), and waitShown polls for it and dumps the tree on failure. home() waits until the
 * folder tree and the first folder's stories are cached. Each test then changes a setting in
 * AppSettings and builds or starts the activity under test. SportsTest and SettingsTest share
 * helpers with this class in both directions, for example SettingsTest.find and StartTest.shows.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.NavigatorLandLarge;

/**
 * Home under every navigator, a folder of every list style, and a row's context menu.
 */
public class NavigatorsTest extends AppTestBase {
	/**
	 * First stories of Top News, Business and Technology; the test reads which of these is on
	 * screen to tell which folder is shown.
	 */
	private static final String TOP_STORY = "City council approves new riverside park";
	private static final String BUSINESS_STORY = "Chip maker expands factory";
	private static final String TECH_STORY = "New phone battery lasts a week";

	/** The view tree with ids and texts, for failure messages (StoryViewerTest uses it too). */
	public static void dump(View v, StringBuilder sb, String ind) {
		// Entry names are looked up only for ids above 0x7f000000, the range of the app's own
		// resources; lower ids, such as generated ones, may have no entry to name.
		sb.append(ind).append(v.getClass().getSimpleName()).append(v.getId() != View.NO_ID && v.getId() > 0x7f000000 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "")
				.append(v.getVisibility() != View.VISIBLE ? " (hidden)" : "");
		if (v instanceof TextView)
			sb.append(" '").append(((TextView) v).getText()).append("'");
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb, ind + "  ");
	}

	/** The shown TextView with exactly this text, or null. */
	static TextView find(View v, String text) {
		// A hidden view prunes its whole subtree, so text under a GONE or INVISIBLE parent counts
		// as not shown. The text must match in full.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void waitShown(final Activity a, final String text) throws Exception {
		try {
			// When waitFor gives up, its AssertionError is replaced by one whose message holds the
			// whole decor view tree.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return find(a.getWindow().getDecorView(), text) != null;
				}
			});
		} catch (AssertionError e) {
			StringBuilder sb = new StringBuilder("'" + text + "' not shown in " + a.getClass().getSimpleName() + ":\n");
			dump(a.getWindow().getDecorView(), sb, "");
			throw new AssertionError(sb.toString());
		}
	}

	/** A tap on the row or button holding the text: the list or gallery it sits in gets the click. */
	static void tap(TextView label) {
		View child = label;
		// child always holds the direct child of p. For a label inside a row layout inside a
		// ListView, the first step moves child to the row and p to the ListView, so
		// getPositionForView gets the row.
		for (ViewParent p = label.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				// A Gallery is given the selection first, as a tap on a tab both selects and
				// clicks it.
				if (list instanceof Gallery)
					list.setSelection(position);
				list.performItemClick(child, position, position);
				return;
			}
		}
		// With no adapter view above it, the label is clicked itself.
		label.performClick();
	}

	private ContentListActivity home() throws Exception {
		ContentListActivity home = firstRun();
		// Waits until folder G61 is in the group cache and folder G1 has at least one story, so
		// the tests start from a loaded tree.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GroupDataCache.getInstance().getBookmarkById("G61") != null
						&& ItemsDataCache.getInstance().getBookmarkItemById("G1").getItemsCount() > 0;
			}
		});
		return home;
	}

	/** Home on a top folder's tab, once the tab lists the given row. */
	private ContentListActivity homeOnTab(String bookmarkId, String row) throws Exception {
		ContentListActivity home = home();
		((Gallery) ((ViewGroup) home.getNavigator()).getChildAt(1)).setSelection(home.getNavigator().getAdapter().getGroupIndex(bookmarkId));
		waitFor(StartTest.shows(home, row));
		return home;
	}

	@Test
	public void everyNavigatorShowsTheFoldersAndOpensOne() throws Exception {
		home();
		// Each layout from 1 to 9 is stored in the settings before a new home is built, so the new
		// activity reads it in onCreate.
		for (int n = 1; n <= 9; n++) {
			AppSettings.getInstance().set_navigator_layout("" + n);
			ActivityController<ContentListActivity> ctl = Robolectric.buildActivity(ContentListActivity.class, new Intent(app, ContentListActivity.class)).setup();
			final ContentListActivity home = ctl.get();
			if (n >= 7) {
				// The folders fill the screen; a tap opens the folder in its own navigator (Markets:
				// 2), on the folder's tabs (8, 9) or, for 7, on the top tabs.
				waitShown(home, "Markets");
				tap(find(home.getWindow().getDecorView(), "Markets"));
				Activity folder = startNext();
				// Markets opens with its own navigator, passed as NAVIGATOR 2 in the intent.
				assertEquals(2, folder.getIntent().getIntExtra("NAVIGATOR", 0));
				waitShown(folder, n == 7 ? "Business" : "Indices");
			} else if (n == 3 || n == 5) {
				// One folder with its stories and no folder menu: a story opens in the viewer.
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return shown(home) != null;
					}
				});
				tap(find(home.getWindow().getDecorView(), shown(home)));
				assertEquals("nav " + n, ItemViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			} else {
				// The folder shown last time (home remembers it); a tab opens another one.
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return shown(home) != null;
					}
				});
				// The other tab is tapped, so the content must change. For example, with Business
				// shown it taps Technology and waits for TECH_STORY.
				boolean business = BUSINESS_STORY.equals(shown(home));
				tap(find(home.getWindow().getDecorView(), business ? "Technology" : "Business"));
				waitShown(home, business ? TECH_STORY : BUSINESS_STORY);
			}
			// Each home is torn down before the next layout, so only one home listens to the
			// caches.
			ctl.pause().stop().destroy();
		}
	}

	@Test
	public void aNavigator9RowTakenOverByAFolderWithoutIconGetsNoLateIcon() throws Exception {
		home();
		AppSettings.getInstance().set_navigator_layout("9");
		ContentListActivity home = start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		java.util.List<View> lists = new java.util.ArrayList<View>();
		SettingsTest.find((View) home.getNavigator(), ListView.class, lists);
		ListView list = (ListView) lists.get(0);
		int sports = -1, tech = -1;
		// Finds the rows of Sports (G40) and Technology (G3) by bookmark id; a missing id leaves
		// -1.
		for (int i = 0; i < list.getCount(); i++) {
			String id = ((Bookmark) list.getItemAtPosition(i)).Id;
			sports = id.equals("G40") ? i : sports;
			tech = id.equals("G3") ? i : tech;
		}
		// Sports' row, off screen so far, waits for its icon; the list then reuses it for Technology
		View row = list.getAdapter().getView(sports, null, list);
		View icon = row.findViewById(R.id.folder_image);
		assertEquals(View.INVISIBLE, icon.getVisibility());
		// The same row view is passed back as convertView, as the ListView does when it recycles a
		// row.
		list.getAdapter().getView(tech, row, list);
		final Bookmark sportsFolder = (Bookmark) list.getItemAtPosition(sports);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sportsFolder.getDefaultIcon().getBitmap() != null;
			}
		});
		// Runs any callback the finished icon load posted before checking that the reused row's
		// icon is still hidden.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, icon.getVisibility());
	}

	@Test
	public void aFolderOpenedUnderNavigator6ShowsItsIconOnceLoaded() throws Exception {
		firstRun();
		AppSettings.getInstance().set_navigator_layout("6");
		// Opens Business (G2) directly under navigator 6 and waits until its header image has a
		// drawable.
		final Activity folder = start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "G2").putExtra("NAVIGATOR", 6));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) folder.findViewById(R.id.image)).getDrawable() != null;
			}
		});
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aLargeLandscapeHomeShowsATappedStoryBesideTheList() throws Exception {
		ContentListActivity home = home();
		// The large-land qualifier makes home inflate the landscape navigator with a side pane.
		assertTrue(home.findViewById(R.id.navigator) instanceof NavigatorLandLarge);
		// The pane's counter reads like "1 of 12", so only the position in front changes between
		// stories.
		String of = " of " + ItemsDataCache.getInstance().getBookmarkItemById("G1").getItemsCount();
		// the cache monitor unloads the folder as others load, then a data change rebuilds the pane
		ItemsDataCache.getInstance().getBookmarkItemById("G1").SaveAndClear();
		ItemsDataCache.getInstance().setDirty();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		// the detail pane shows the folder's first story; a tap on the second shows that one
		waitShown(home, "1" + of);
		waitShown(home, "Storm brings heavy rain to the coast");
		tap(find(home.findViewById(R.id.content_layout), "Storm brings heavy rain to the coast"));
		// In this layout a tap starts no activity; the story shows in the details pane instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		waitShown(home, "2" + of);
		assertNotNull(find(home.findViewById(R.id.content_layout_details), "Storm brings heavy rain to the coast"));
	}

	/** The first story of Top News, Business or Technology that the activity shows, or null. */
	private static String shown(Activity a) {
		// The first match wins, in this order.
		for (String story : new String[] { TOP_STORY, BUSINESS_STORY, TECH_STORY })
			if (find(a.getWindow().getDecorView(), story) != null)
				return story;
		return null;
	}

	@Test
	public void everyListStyleShowsItsRows() throws Exception {
		home();
		// itemsv1..8 (the tiles of 2, 4 and 6 show no time), then the photo (caption), audio,
		// store, index, currency, commodity, stock and schedule lists.
		String[][] folders = { { "G1", TOP_STORY, "5 minutes ago" }, { "G2", BUSINESS_STORY, null },
				{ "G3", TECH_STORY, "8 minutes ago" }, { "G4", "Tube strike called off", null },
				{ "G5", "Film festival names winners", "30 minutes ago" }, { "G61", "Why the park is worth it", null },
				{ "G8", "Comet visible this weekend", "22m" }, { "G9", "Walking 20 minutes a day helps sleep", "35 minutes ago" },
				{ "G10", "Boats leave the harbour at first light.", "14 minutes ago" }, { "G12", "Morning briefing", null }, { "G18", "Puzzle Quest", " 2.99" },
				{ "G15", "Dow Jones", null }, { "G16", "USD/EUR", null }, { "G17", "GC", null }, { "G14", "Apple Inc", null },
				{ "G22", "19:00 Evening News", null } };
		// Failures are collected per folder, so one run reports every failing list style instead
		// of stopping at the first.
		StringBuilder failures = new StringBuilder();
		for (String[] f : folders) {
			Bookmark folder = GroupDataCache.getInstance().getBookmarkById(f[0]);
			System.out.println("NavigatorsTest folder " + f[0]);
			ActivityController<ContentSubActivity> page = Robolectric.buildActivity(ContentSubActivity.class, new Intent(app, ContentSubActivity.class)
					.putExtra("BOOKMARKID", f[0]).putExtra("NAVIGATOR", folder.navigator_layout())).setup();
			try {
				waitShown(page.get(), f[1]);
				// A null third column means that style shows no time, so only the story is
				// checked.
				if (f[2] != null)
					waitShown(page.get(), f[2]);
			} catch (AssertionError e) {
				failures.append(f[0]).append(": ").append(e.getMessage()).append('\n');
			}
			// The user leaves the folder before opening the next one.
			page.pause().stop().destroy();
		}
		// An empty string means every folder passed; otherwise the message lists each folder with
		// its view dump.
		assertEquals("", failures.toString());
	}

	@Test
	public void aFolderWithADetailTemplateShowsItsBackgroundAndStoriesWithoutAHeadlineColour() throws Exception {
		home();
		// the server's behaviour for Top News names a template and a background, but no colours
		Bookmark top = GroupDataCache.getInstance().getBookmarkById("G1");
		top.setProperty("detail_template", "dark");
		top.setProperty("list_background_image", "list_background_image");
		// Detail viewer layout 2 is chosen so the tapped story opens in that viewer.
		AppSettings.getInstance().set_detailviewer_layout("2");
		Activity folder = start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "G1"));
		waitShown(folder, TOP_STORY);
		// The list's background must come from the list_background_image resource named in the
		// folder's properties.
		assertEquals(R.drawable.list_background_image, shadowOf(((ViewGroup) folder.findViewById(R.id.content_layout)).getChildAt(0).getBackground()).getCreatedFromResId());
		tap(find(folder.getWindow().getDecorView(), TOP_STORY));
		waitShown(startNext(), TOP_STORY);
	}

	@Test
	public void contextMenuSaveAddsTheStoryToTheSavedFolder() throws Exception {
		ContentListActivity home = home();
		waitShown(home, TOP_STORY);
		View row = find(home.getWindow().getDecorView(), TOP_STORY);
		// Climbs to the ListView's direct child, the row, because the long click and the context
		// menu belong to the row.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		row.performLongClick();
		// The context menu shows as an AlertDialog, and its entry is found by the save_story
		// title, not by position.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String save = home.getString(com.calvetro.mpp.ironman.R.string.save_story);
		for (int i = 0; i < items.getCount(); i++)
			if (save.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
				items.performItemClick(null, i, i);
		// The saved folder then holds exactly one story, which GSAVED opens like any other folder.
		assertEquals(1, ItemsDataCache.getInstance().getBookmarkForSaved().getItemsCount());
		Activity saved = start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "GSAVED"));
		waitShown(saved, TOP_STORY);
	}

	@Test
	public void aFolderOfFoldersOpensApartAndTheFolderOpenInPlaceCloses() throws Exception {
		ContentListActivity home = homeOnTab("G7", "Science");
		// Science opens in place under the tab. Lifestyle, a folder of folders, starts its own
		// ContentSubActivity and closes the in-place folder, and Science can then be opened again.
		StartTest.click(home, "Science");
		waitShown(home, "Comet visible this weekend");
		StartTest.click(home, "Lifestyle");
		assertEquals(ContentSubActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(find(home.getWindow().getDecorView(), "Comet visible this weekend"));
		StartTest.click(home, "Science");
		waitShown(home, "Comet visible this weekend");
	}

	@Test
	public void aStockInMarketsOpenedInPlaceGetsItsOwnMenu() throws Exception {
		ContentListActivity home = homeOnTab("G13", "My Stocks");
		StartTest.click(home, "My Stocks");
		waitShown(home, "Microsoft Corp");
		View row = find(home.getWindow().getDecorView(), "Microsoft Corp");
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		row.performLongClick();
		// The long click on a stock row opens a menu titled with the stock's name.
		assertEquals("Microsoft Corp", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
