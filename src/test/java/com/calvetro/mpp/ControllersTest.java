/*
 * Starts the About, Web, AddAtomFeed and AddSymbols controllers in GenericDialog or
 * GenericActivity, passing the controller's class name and a layout as extras. firstRun runs
 * before each test so a user account exists, and several checks read the server's tree for that
 * user. The tests check About's info text and terms link, a refused and then an accepted feed, a
 * known and an unknown stock symbol, and Web's back button.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.R;

/** About, Web, AddAtomFeed and AddSymbols in the hosts the app starts them in. */
public class ControllersTest extends AppTestBase {

	@Before
	public void account() throws Exception {
		firstRun();
	}

	private Intent host(Class<?> host, String controller, int layout) {
		// The controller name is prefixed with the controller package to form the full class name
		// the host loads.
		return new Intent(app, host).putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity." + controller)
				.putExtra("LAYOUT_ID", layout);
	}

	/**
	 * Waits for controllers that finish their host once they succeed.
	 */
	private static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	@Test
	public void aboutShowsTheVersionAndItsLinksOpenWeb() {
		Activity about = start(GenericDialog.class, host(GenericDialog.class, "About", R.layout.about));
		String info = ((TextView) about.findViewById(R.id.account_info)).getText().toString();
		assertTrue(info, info.contains(Configuration.getVersionName()));
		assertTrue(info, info.contains(AppSettings.getInstance().getUser()));
		about.findViewById(R.id.terms_btn).performClick();
		// The terms button opens another GenericDialog hosting Web, with the terms link as its
		// WebViewUrl.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(GenericDialog.class.getName(), web.getComponent().getClassName());
		assertEquals("com.calvetro.mpp.controller.activity.Web", web.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals(AppSettings.getInstance().getTermsConditionsLink(), web.getStringExtra("WebViewUrl"));
	}

	@Test
	public void addAtomFeedAddsAReadableFeedAndShowsTheServersRefusal() throws Exception {
		Intent intent = host(GenericDialog.class, "AddAtomFeed", R.layout.add_feed).putExtra("BOOKMARKID", "G21");
		final Activity refused = start(GenericDialog.class, intent);
		refused.findViewById(R.id.add_btn).performClick();
		final TextView verify = (TextView) refused.findViewById(R.id.verify_text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return verify.getText().toString().equals("Invalid feed address: http://");
			}
		});

		// A second host from the same intent is used for the valid feed.
		Activity add = start(GenericDialog.class, intent);
		((EditText) add.findViewById(R.id.feed_url)).setText("http://feeds.example.com/tech.xml");
		((EditText) add.findViewById(R.id.feed_title)).setText("Tech Wire");
		add.findViewById(R.id.add_btn).performClick();
		waitFor(finishing(add));
		// Any numeric feed id under G21 passes, since the server assigns the id.
		assertTrue(server.getUserTree(AppSettings.getInstance().getUser()).toString().matches(".*G21/F\\d+.*"));
	}

	@Test
	public void addSymbolsAddsAQuote() throws Exception {
		// The later check reads G14's items, so the test waits until that bookmark is loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ItemsDataCache.getInstance().getBookmarkItemById("G14") != null;
			}
		});
		Activity add = start(GenericDialog.class, host(GenericDialog.class, "AddSymbols", R.layout.add_symbols).putExtra("BOOKMARKID", "G14"));
		((EditText) add.findViewById(R.id.stock_symbols)).setText("ibm");
		add.findViewById(R.id.stock_add).performClick();
		waitFor(finishing(add));
		final String quote = "Intl Business Machines";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A quote counts if its name is in the title or in the item's string form.
				for (BaseItem item : ItemsDataCache.getInstance().getBookmarkItemById("G14").getItems())
					if (item.getTitle().contains(quote) || item.toString().contains(quote))
						return true;
				return false;
			}
		});
	}

	@Test
	public void addSymbolsKeepsAnUnknownSymbolToCorrect() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ItemsDataCache.getInstance().getBookmarkItemById("G14") != null;
			}
		});
		// Counted before the tap; "> updates + 1" below means at least two new update requests.
		final int updates = server.getRequests("update").size();
		Activity add = start(GenericDialog.class, host(GenericDialog.class, "AddSymbols", R.layout.add_symbols).putExtra("BOOKMARKID", "G14"));
		EditText symbols = (EditText) add.findViewById(R.id.stock_symbols);
		symbols.setText("ibm,zzzz");
		add.findViewById(R.id.stock_add).performClick();
		// the stocks reply names the unknown symbol, then the feed refresh that follows it ends
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getRequests("update").size() > updates + 1;
			}
		});
		// The pause lets background work finish, and the idle runs what it posted, before the
		// form's state is checked.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(add.isFinishing());
		// The field keeps only the unknown symbol, upper-cased: "ibm,zzzz" leaves "ZZZZ".
		assertEquals("ZZZZ", symbols.getText().toString());
		assertEquals(add.getString(R.string.symbolnotfound), ((TextView) add.findViewById(R.id.stock_message)).getText().toString());
		assertEquals(android.view.View.GONE, add.findViewById(R.id.stock_progress).getVisibility());
	}

	@Test
	public void webShowsAPageAndItsBackButtonGoesBack() {
		// Drains work still posted from firstRun before the Web host starts.
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = start(GenericActivity.class, host(GenericActivity.class, "Web", R.layout.webview_activity)
				.putExtra("USENAVBAR", true).putExtra("WebViewUrl", server.getBaseUrl() + "/story/1001"));
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		// The host loads WebViewUrl on start.
		assertEquals(server.getBaseUrl() + "/story/1001", shadowOf(web).getLastLoadedUrl());
		// the engine reports its page loads, and a link in the page loads the next one
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		shadowOf(web).pushEntryToHistory(server.getBaseUrl() + "/story/1001");
		web.loadUrl(server.getBaseUrl() + "/story/1002");
		shadowOf(web).pushEntryToHistory(server.getBaseUrl() + "/story/1002");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.back).isEnabled());
		// Going back from the second entry returns to the first, which has no entry before it.
		activity.findViewById(R.id.back).performClick();
		assertEquals(server.getBaseUrl() + "/story/1001", web.getUrl());
		assertFalse(web.canGoBack());
	}
}
