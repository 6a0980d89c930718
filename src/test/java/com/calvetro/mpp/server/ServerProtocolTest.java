/*
 * Runs the app's request classes on the test thread by calling run() directly, then checks the
 * caches they fill. Before each test, Configuration gets the context, the server is set to 100
 * channels per reply, and MppNewUser registers a user, so every test starts with an account. An
 * MppRSS update fills the folder and story caches. Later tests use that cache to see an error
 * reply and a partial reply.
 */
package com.calvetro.mpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;

import com.calvetro.mpp.AppTestBase;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;

/** The app's request classes against the stand-in, run on the test thread as the app's threads run them. */
public class ServerProtocolTest extends AppTestBase {

	@Before
	public void newUser() {
		Configuration.getInstance(app);
		// A high cap lets one reply carry every channel.
		server.setChannelsPerReply(100);
		new MppNewUser(null, false, false).run();
	}

	@Test
	public void newUserThenUpdateFillTheUserTheTreeAndTheStories() {
		assertTrue(AppSettings.getInstance().getUser().length() > 0);
		assertFalse(server.getUserTree(AppSettings.getInstance().getUser()).isEmpty());
		new MppRSS(null, null, true).run();
		assertEquals("Top News", GroupDataCache.getInstance().getBookmarkById("G1").Label);
		assertNotNull(GroupDataCache.getInstance().getFeedById("F1"));
		assertTrue(titles("G1").contains("City council approves new riverside park"));
	}

	@Test
	public void anErrorReplyReachesTheRequestsErrorPath() {
		new MppRSS(null, null, true).run();
		MppRSSFeedAdd add = new MppRSSFeedAdd(null, "F999");
		// F999 names no feed, so the request takes its error path and keeps the server's message.
		add.run();
		assertTrue(add.isResponeError());
		assertEquals("No folder or feed F999", add.getResponeString());
	}

	@Test
	public void aTokensReplyLeavesUnchangedFeedsAlone() throws Exception {
		new MppRSS(null, null, true).run();
		// The count is taken before the new story is added, so a growth of exactly one can be
		// checked.
		int before = titles("G1").size();
		String otherStory = "Chip maker expands factory";
		assertTrue(titles("G2").contains(otherStory));
		server.addStory("F1", "Late news", "Just in.");
		MppRSS again = new MppRSS(null, null, true);
		again.run();
		// The raw reply is gzip, so it is decompressed to look at what was actually sent.
		String reply = new String(new GZIPInputStream(new ByteArrayInputStream(again.data)).readAllBytes(), "UTF-8");
		assertTrue(reply.contains("<channel id=\"F1\""));
		// The reply carries channel F1 but not the other folder's story. That story is still
		// cached afterwards, so feeds the reply leaves out keep their items.
		assertFalse(reply.contains(otherStory));
		assertEquals(before + 1, titles("G1").size());
		assertTrue(titles("G1").contains("Late news"));
		assertTrue(titles("G2").contains(otherStory));
	}

	private static List<String> titles(String bookmarkId) {
		List<String> out = new ArrayList<String>();
		for (BaseItem item : ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId).getItems())
			out.add(item.getTitle());
		return out;
	}
}
