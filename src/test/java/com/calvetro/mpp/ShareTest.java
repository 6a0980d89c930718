/*
 * Robolectric tests of sharing a story by e-mail and Twitter, and of a Facebook folder's feed.
 * openStory waits on home's list for story 1001, taps it and keeps the opened viewer in a field.
 * share then uses that viewer: it presses the share button, walks the chooser's adapter for an
 * ISupportShare target with a given label and clicks it. link is the story link the server builds
 * for 1001 in G1, and both the e-mail and Twitter checks expect it. Sign-ins are driven by filling
 * fields and clicking, then polling for a toast, a finishing activity or changed text.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;

public class ShareTest extends AppTestBase {
	/**
	 * Story 1001's title, expected as the e-mail subject and as the Twitter screen's title.
	 */
	private static final String TITLE = "City council approves new riverside park";

	private ItemViewerActivity viewer;

	/**
	 * "/s/1001G1" joins the story id and the bookmark id.
	 */
	private String link() {
		return server.getBaseUrl() + "/s/1001G1";
	}

	/** Home, then a tap on story 1001 of Top News. */
	private void openStory() throws Exception {
		final ListView list = (ListView) firstRun().getContentView();
		// A one-element array lets the anonymous Callable write the row, and -1 means not found
		// yet.
		final int[] row = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rows that are not BaseItem are skipped, and if 1001 appears more than once the
				// last row wins.
				for (int i = 0; i < list.getCount(); i++)
					if (list.getItemAtPosition(i) instanceof BaseItem && ((BaseItem) list.getItemAtPosition(i)).getId().equals("1001"))
						row[0] = i;
				return row[0] >= 0;
			}
		});
		list.performItemClick(null, row[0], row[0]);
		viewer = (ItemViewerActivity) startNext();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// findViewById returns null until the button exists, and isShown also requires
				// every ancestor to be visible.
				return viewer.findViewById(R.id.story_share) != null && viewer.findViewById(R.id.story_share).isShown();
			}
		});
	}

	/** Presses the story's share button and picks the target with this label. */
	private void share(String label) {
		viewer.findViewById(R.id.story_share).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = chooser.getListView();
		// If no label matches, an AssertionError naming the label is thrown, so a missing target
		// fails plainly.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ISupportShare) list.getAdapter().getItem(i)).getLabel().equals(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no share target " + label);
	}

	@Test
	public void shareByEmailStartsTheSendIntentWithTitleAndLink() throws Exception {
		openStory();
		share("E-mail");
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(TITLE, sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text must start with the title, a blank line and the link, and anything after that
		// is allowed.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLE + "\n\n" + link()));
	}

	@Test
	public void twitterShareAsksForCredentialsThenPosts() throws Exception {
		openStory();
		share("Twitter");
		final Activity login = startNext();
		assertTrue(login instanceof LoginActivity);
		// A wrong password must give the error toast and leave the login screen open.
		signIn(login, "tweeter", "wrong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("Invalid twitter name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		signIn(login, "tweeter", "birdsong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals("tweeter", AppSettings.getInstance().getTwitterUser());

		// With the user now saved, the second Twitter share must open the post screen, showing the
		// story title.
		share("Twitter");
		final Activity tweet = startNext();
		assertEquals(TITLE, ((TextView) tweet.findViewById(R.id.story_title)).getText().toString());
		((EditText) tweet.findViewById(R.id.message)).setText("Good news");
		tweet.findViewById(R.id.send_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) tweet.findViewById(R.id.process)).getText().toString().startsWith("Posted");
			}
		});
		assertEquals("Posted to Twitter as tweeter", ((TextView) tweet.findViewById(R.id.process)).getText().toString());
		// The server records each share as platform, user, message and link.
		assertArrayEquals(new String[] { "twitter", "tweeter", "Good news", link() }, server.getSharedMessages().get(0));
	}

	private void signIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Resetting toasts before each attempt makes getTextOfLatestToast null until this attempt
		// shows one.
		ShadowToast.reset();
		login.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void facebookFolderShowsTheFeedAfterSignInAndALikeCounts() throws Exception {
		firstRun();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GroupDataCache.getInstance().getBookmarkById("G20") != null;
			}
		});
		final Activity folder = start(ContentSubActivity.class,
				new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "G20"));
		// The folder starts a sign-in intent, which is run here as a GenericDialog. When it
		// finishes, receiveResult hands its result code back to the folder, as a return from that
		// activity would.
		final Intent next = nextIntent();
		final Activity signIn = start(GenericDialog.class, next);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signIn.isFinishing();
			}
		});
		shadowOf(folder).receiveResult(next, shadowOf(signIn).getResultCode(), null);
		final View[] row = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The whole decor view is searched again on each poll, and the found row is kept
				// for the checks below.
				row[0] = findRow(folder.getWindow().getDecorView(), "Great ride");
				return row[0] != null;
			}
		});
		assertEquals("2 likes", ((TextView) row[0].findViewById(R.id.fb_like_count)).getText().toString());
		// Tapping the like count must raise "2 likes" to "3 likes", so the row is looked up again
		// each poll.
		row[0].findViewById(R.id.fb_like_count).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View r = findRow(folder.getWindow().getDecorView(), "Great ride");
				return r != null && ((TextView) r.findViewById(R.id.fb_like_count)).getText().toString().equals("3 likes");
			}
		});
	}

	/** The feed row whose post text starts with this. */
	private static View findRow(View v, String text) {
		// Depth-first search: a facebook_item view whose fb_title starts with text matches.
		// Otherwise the search recurses into children and returns the first hit, or null when none
		// is found.
		if (v.getId() == R.id.facebook_item && ((TextView) v.findViewById(R.id.fb_title)).getText().toString().startsWith(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findRow(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}
}
