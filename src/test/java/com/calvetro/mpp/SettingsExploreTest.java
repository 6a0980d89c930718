package com.calvetro.mpp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;

import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.C2DMReceiver;

// temporary exploration
public class SettingsExploreTest extends AppTestBase {
	void dumpItems(String when) {
		StringBuilder sb = new StringBuilder("==== items " + when + "\n");
		for (BookmarkItem b : ItemsDataCache.getInstance().getAllBookmarkItems()) {
			java.util.ArrayList<com.calvetro.mpp.data.BaseItem> its = b.getItems();
			sb.append(b.Id).append(" n=").append(its.size()).append(":");
			for (int i = 0; i < its.size() && i < 5; i++) sb.append(' ').append(its.get(i).getId());
			sb.append('\n');
		}
		System.out.println(sb);
	}

	@Test
	public void explore() throws Exception {
		firstRun();
		for (int k = 0; k < 150; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		dumpItems("after firstRun");
		System.out.println("alerts bm " + GroupDataCache.getInstance().getAlertsBookmark());
		org.robolectric.shadows.ShadowLog.stream = System.out;
		String id = server.addStory("F23", "Bridge closed for repairs", "The bridge stays closed until Monday.");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "<push fn=\"Breaking Alerts\" fid=\"F23\"><item aid=\""
				+ id + "\"><title>Breaking news</title><description>Bridge closed</description></item></push>");
		Robolectric.buildService(C2DMReceiver.class, push).create().startCommand(0, 1);
		for (int k = 0; k < 150; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		org.robolectric.shadows.ShadowLog.stream = null;
		dumpItems("after push " + id);
		for (String[] r : server.getRequests()) System.out.println("REQ " + r[0] + " " + r[1]);
	}
}
