/*
 * Robolectric tests of the sports folders: scores and standings lists, a football game's detail
 * tabs, live refresh, a soccer match with its player card, and parsed basketball stats. show keeps
 * a single controller for the activity in front and pauses and stops the previous one, so only one
 * screen runs at a time. openFolder does the first run once per test and then opens a folder
 * directly. text flattens the visible texts into a '|'-joined string that waitForText polls and
 * assertInOrder checks. Detail refreshes are counted from the server's recorded content requests.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.sports.basketball.BasketballTeam;
import com.calvetro.mpp.ironman.R;

/**
 * Job 12: the stand-in's sports folders open from home with their SportsML content; a game opens
 * its detail view in the story viewer, a soccer player his PlayerStats card.
 */
public class SportsTest extends AppTestBase {
	/**
	 * The activity now in front; it is null until the first show in a test, which openFolder reads
	 * as the first run not having happened yet.
	 */
	private ActivityController<? extends Activity> mTop;

	/** Starts the activity as the app would, the one on screen going to the background. */
	private Activity show(Intent intent) throws Exception {
		if (mTop != null)
			mTop.pause().stop();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		mTop = Robolectric.buildActivity(c, intent).setup();
		return mTop.get();
	}

	private Activity showNext() throws Exception {
		return show(nextIntent());
	}

	/** Home, then the folder as the navigator opens it. */
	private ListView openFolder(final String id) throws Exception {
		// A null mTop means nothing has been shown in this test yet, so home is loaded once and
		// the folder tree awaited before the first folder opens.
		if (mTop == null) {
			firstRun();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return GroupDataCache.getInstance().getBookmarkById("G45") != null;
				}
			});
		}
		Activity a = show(new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", id));
		// The folder's list is the first child of content_layout.
		return (ListView) ((ViewGroup) a.findViewById(R.id.content_layout)).getChildAt(0);
	}

	/** The texts of the shown views, in screen order, '|'-separated. */
	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, so the result has no empty '|' fields.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private static String waitForText(final View v, final String... parts) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String t = text(v);
				for (String p : parts)
					if (!t.contains(p))
						return false;
				return true;
			}
		});
		return text(v);
	}

	/** Asserts the parts appear in this order. */
	private static void assertInOrder(String text, String... parts) {
		int at = -1;
		for (String p : parts) {
			// Each part is searched for from just past the previous match's start. For "a|b|" with
			// parts "a" and "b", a is at 0 and b at 2, so the check passes; a missing part gives
			// -1 and fails.
			int next = text.indexOf(p, at + 1);
			assertTrue(p + " after position " + at + " in " + text, next > at);
			at = next;
		}
	}

	private Activity tapStory(ListView list, String storyId) throws Exception {
		// Finds the adapter position whose item is the story with this id, clicks it, then brings
		// up the activity the click started.
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			Object item = list.getAdapter().getItem(p);
			if (item instanceof com.calvetro.mpp.data.BaseItem && ((com.calvetro.mpp.data.BaseItem) item).getId().equals(storyId)) {
				list.performItemClick(null, p, 0);
				return showNext();
			}
		}
		throw new AssertionError("no story " + storyId);
	}

	@Test
	public void eachSportShowsItsScoresInOrderAndItsStandingsByRank() throws Exception {
		// { scores folder, its rows in order, standings folder, its teams in rank order }
		String[][] sports = {
				{ "G411", "Sun, September 7|Week 1|17 - 24|Ridge Valley Rams|Final|Harbor City Gulls",
						"Sun, September 14|Week 2", "Lakeshore Pike", "Pine Hill Owls",
						"G412", "NFC East", "Harbor City Gulls|1|0|0|1.000", "Ridge Valley Rams", "Pine Hill Owls" },
				{ "G421", "Metro 101, Bay 96", "Capital 55, Desert 58 (3rd)", "G422", "Metro Comets", "Bay Herons" },
				{ "G431", "North 3, Frost 2 (OT)", "Lake 1, Iron 1 (2nd)", "G432", "North Wolves", "Frost Bears" } };
		// Soccer as a user reaches it: home's Sports tab, then Soccer, whose own tabs open on the
		// league table; the next tab has the matches.
		ContentListActivity home = firstRun();
		((Gallery) ((ViewGroup) home.getNavigator()).getChildAt(1)).setSelection(home.getNavigator().getAdapter().getGroupIndex("G40"));
		waitFor(StartTest.shows(home, "Soccer"));
		StartTest.click(home, "Soccer");
		BaseItemListActivity soccer = (BaseItemListActivity) showNext();
		String[] table = { "Riverside FC|11|8|2|1|26", "Castle United|11|7|2|2|23", "Harbour Athletic|11|5|2|4|17" };
		waitFor(StartTest.shows(soccer, "Harbour Athletic"));
		assertInOrder(text((View) soccer.getContentView()), table);
		((Gallery) ((ViewGroup) soccer.getNavigator()).getChildAt(1)).setSelection(soccer.getNavigator().getAdapter().getGroupIndex("G442"));
		waitFor(StartTest.shows(soccer, "Postponed"));
		assertInOrder(text((View) soccer.getContentView()), "Sat, November 1|2 - 1|Riverside FC|Full time|Castle United",
				"Sat, November 8|Postponed|Harbour Athletic");
		for (String[] sport : sports) {
			// The standings folder is the first later entry starting with "G4"; the scores lie
			// between it and index 0. In the football row, "G412" is at 5, so the scores are
			// entries 1 to 4 and the ranks 6 to 9.
			int standings = 1;
			while (!sport[standings].startsWith("G4"))
				standings++;
			String[] scores = java.util.Arrays.copyOfRange(sport, 1, standings);
			assertInOrder(waitForText(openFolder(sport[0]), scores), scores);
			String[] ranks = java.util.Arrays.copyOfRange(sport, standings + 1, sport.length);
			assertInOrder(waitForText(openFolder(sport[standings]), ranks), ranks);
		}
		// College rankings show a rank number before each team, checked as the whole text.
		assertEquals("1.|State University|2.|Coast College|3.|Hill Tech|", waitForText(openFolder("G45"), "Hill Tech"));
	}

	@Test
	public void aFootballGameOpensWithItsScoringSummary() throws Exception {
		// The football background property is set before the game opens, since the viewer reads it
		// while building; soccer's is set to blank.
		Configuration.SetProperty("football_detail_background", "list_background_image");
		Configuration.SetProperty("soccer_detail_background", "blank");
		Activity viewer = tapStory(openFolder("G411"), "4101");
		assertEquals(R.drawable.list_background_image, shadowOf(viewer.findViewById(R.id.story_layout).getBackground()).getCreatedFromResId());
		final View game = ((ItemViewerActivity) viewer).getCurrentView();
		// The detail (content?) brings the recap and the team leaders; the summary is its tab.
		waitForText(game, "Recap|Scoring|Leaders|");
		game.findViewById(R.id.preview_tab).performClick();
		assertTrue(text(game).contains("Recap|Scoring|Leaders|The Gulls held off the Rams 24-17"));
		game.findViewById(R.id.teamleaders_tab).performClick();
		assertInOrder(text(game), "Passing", "Sam Ortiz|22/35|211|1", "Tom Reyes|20/31|242|2", "Rushing", "Dee Banks|21|98|1",
				"Receiving", "Cal Moss|7|104|2");
		game.findViewById(R.id.scoringsummary_tab).performClick();
		String shown = text(game);
		assertInOrder(shown, "Final", "Ridge Valley Rams", "17", "Harbor City Gulls", "24", "Harbor Stadium",
				"1|2|3|4|TOT|RV|0|10|7|0|17|HC|7|3|7|7|24|");
		// Once the scoring tab is selected, the leaders tab's content is no longer visible.
		assertTrue(shown, !shown.contains("Dee Banks"));
		java.util.List<java.util.Map<String, String>> content = server.getRequests("content");
		// The game's detail is fetched from the server's sports path for that story id.
		assertEquals(server.getBaseUrl() + "/sports/4101", content.get(content.size() - 1).get("url"));
	}

	/** The requests the stand-in got so far for the game's detail. */
	private int detailRequests(String storyId) {
		int n = 0;
		// Counts only content requests for this game's detail url.
		for (java.util.Map<String, String> r : server.getRequests("content"))
			if ((server.getBaseUrl() + "/sports/" + storyId).equals(r.get("url")))
				n++;
		return n;
	}

	@Test
	public void aLiveGameOnScreenRefreshesItselfAndAFinishedOneDoesNot() throws Exception {
		// { story, detail requests after opening it, after the next check }: 4103 is live, 4101 final
		String[][] games = { { "4103", "1", "2" }, { "4101", "1", "1" } };
		ListView scores = openFolder("G411");
		for (final String[] game : games) {
			// Taken per game, since opening the folder and the earlier game have already made
			// requests.
			final int before = detailRequests(game[0]);
			tapStory(scores, game[0]);
			for (int n = 1; n <= 2; n++) {
				if (n == 2) {
					// the folder's ttl (3 s) passes, then the viewer's next check
					Thread.sleep(3500);
					shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
					Thread.sleep(500);
				}
				// For 4103, before+1 after opening and before+2 after the wait; for 4101, before+1
				// both times.
				final int expected = before + Integer.parseInt(game[n]);
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return detailRequests(game[0]) >= expected;
					}
				});
				// waitFor accepts any count from expected upward, so this exact check fails on
				// extra refreshes.
				assertEquals(game[0], expected, detailRequests(game[0]));
			}
		}
	}

	@Test
	public void aSoccerMatchShowsGoalsAndSubstitutionsAndAPlayersStats() throws Exception {
		Activity viewer = tapStory(openFolder("G442"), "5901");
		View match = ((ItemViewerActivity) viewer).getCurrentView();
		String live = waitForText(match, "Leo Marsh|23'");
		// goals under each side, then the live actions, latest first
		assertInOrder(text(match.findViewById(R.id.hscores)), "Ola Berg|88'", "Leo Marsh|23'");
		assertEquals("51'|Ben Stroud|", text(match.findViewById(R.id.ascores)));
		assertInOrder(text(match.findViewById(R.id.event_actions_layout)), "Ola Berg|88'", "Ola Berg|70'", "Leo Marsh|70'",
				"51'|Ben Stroud", "38'|Ian Kell", "Leo Marsh|23'");
		assertTrue(live, live.contains("2 - 1"));

		match.findViewById(R.id.lineup_tab).performClick();
		View roster = match.findViewById(R.id.roster_layout);
		assertInOrder(text(roster), "Leo Marsh|Forward", "Ben Stroud", "Tom Vale", "Ola Berg");
		View leo = null;
		// Scans the roster's touchable cells for the home player cell that starts with Leo Marsh.
		for (View cell : roster.getTouchables())
			if (cell.getId() == R.id.h_player && text(cell).startsWith("Leo Marsh"))
				leo = cell;
		leo.performClick();
		Activity card = showNext();
		assertInOrder(text(card.getWindow().getDecorView()), "Leo Marsh  #9", "Position: Forward", "Riverside FC",
				"70'|Substitution", "23'|Goal", "Close");
		card.findViewById(R.id.ok_btn).performClick();
		// The card's OK button finishes it.
		assertTrue(card.isFinishing());
	}

	@Test
	public void aBasketballTeamsStatsKeepTheirValuesByName() throws Exception {
		waitForText(openFolder("G424"), "Metro Comets team stats");
		BasketballTeam team = (BasketballTeam) ItemsDataCache.getInstance().getBookmarkItemById("G424").getItem("5101").getParsedContent();
		// Stats are read back by their key constants, and getStatDesc gives each key's label.
		assertEquals(".478", team.getStat(BasketballTeam.STAT_fgpercent));
		assertEquals("10.2", team.getStat(BasketballTeam.STAT_offrebounds));
		assertEquals("Field Goal %", BasketballTeam.getStatDesc(BasketballTeam.STAT_fgpercent));
	}

	@Test
	public void aPostponedEventShowsPostponed() throws Exception {
		assertInOrder(waitForText(openFolder("G413"), "Lakeshore Pike"), "Regular season|Week 1", "Ridge Valley Rams|W|24 - 17|",
				"Week 2|Sun, September 14|@ Pine Hill Owls|Postponed|", "Lakeshore Pike|TBD|");
		// A postponed soccer match shows Postponed both in the score position and in the status.
		assertInOrder(waitForText(openFolder("G442"), "Harbour Athletic"), "Postponed|Harbour Athletic|Postponed|Riverside FC|");
	}
}
