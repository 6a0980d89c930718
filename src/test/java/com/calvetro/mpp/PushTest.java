/*
 * Robolectric tests of push alerts, run through the app's C2DMReceiver and the server's push
 * registrations. The C2DM library's replies arrive as service intents aimed at C2DMReceiver.
 * deliver idles the main looper, then builds and runs the receiver for each such intent, so the
 * tests call it after every action that talks to C2DM. registered gives a waitFor condition that
 * holds once the server's registration list does, or does not, contain an id. Request counts are
 * taken before each action, so only the requests that action caused are inspected.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.C2DMReceiver;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.google.android.c2dm.C2DMessaging;

public class PushTest extends AppTestBase {
	/** Runs the app's C2DMReceiver on what the C2DM stand-in delivered. */
	private void deliver() {
		// Idling first lets queued main-thread work post its service intents before they are
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Other started services are popped and discarded, and only the ones aimed at C2DMReceiver
		// run. startCommand(0, 1) passes no flags and start id 1.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(C2DMReceiver.class.getName()))
				Robolectric.buildService(C2DMReceiver.class, i).create().startCommand(0, 1);
	}

	private Callable<Boolean> registered(final String id, final boolean expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				boolean found = false;
				// The loop scans the whole list with |=. found equals expected only when presence
				// matches, so passing false waits for the id to be removed.
				for (String[] r : server.getPushRegistrations())
					found |= r[0].equals(id);
				return found == expected;
			}
		};
	}

	@Test
	public void alertsSwitchRegistersWithTheServerAndOffRemovesIt() throws Exception {
		firstRun(); // accepts the push prompt
		deliver();
		String first = C2DMessaging.getRegistrationId(app);
		waitFor(registered(first, true));

		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertTrue(((CheckBoxPreference) settings.findPreference("push.enabled")).isChecked());
		// pushregs is the count before the switch, so get(pushregs) below is the first pushreg
		// request that the switch caused.
		int pushregs = server.getRequests("pushreg").size();
		SettingsTest.click(settings, "push.enabled");
		deliver();
		waitFor(registered(first, false));
		assertEquals("delete", server.getRequests("pushreg").get(pushregs).get("action"));
		assertEquals("", C2DMessaging.getRegistrationId(app));

		// Counts taken before re-enabling, so subList(updates, ...) and get(catalogs) look only at
		// requests sent after the switch.
		final int updates = server.getRequests("update").size(), catalogs = server.getRequests("catalog").size();
		SettingsTest.click(settings, "push.enabled");
		deliver();
		waitFor(registered(C2DMessaging.getRegistrationId(app), true));
		// without multi-feed push every alert feed is added
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> added = new ArrayList<String>();
				List<Map<String, String>> all = server.getRequests("update");
				for (Map<String, String> update : all.subList(updates, all.size()))
					added.add(update.get("add"));
				// Both alert feeds, F23 and F24, must appear in the "add" parameter of the updates
				// sent after re-enabling.
				return added.contains(server.getBaseUrl() + "/rss/F23") && added.contains(server.getBaseUrl() + "/rss/F24");
			}
		});
		assertEquals("1", server.getRequests("catalog").get(catalogs).get("alert"));
	}

	@Test
	public void pushMessageNotifiesAndItsTapOpensTheStory() throws Exception {
		firstRun();
		// Waits until the alerts bookmark is known and its item list in the cache has at least one
		// story.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Bookmark alerts = GroupDataCache.getInstance().getAlertsBookmark();
				return alerts != null && ItemsDataCache.getInstance().getBookmarkItemById(alerts.Id) != null
						&& ItemsDataCache.getInstance().getBookmarkItemById(alerts.Id).getItemsCount() > 0;
			}
		});
		String id = server.addStory("F23", "Bridge closed for repairs", "The bridge stays closed until Monday.");
		// The push payload is XML in the "message" extra. fn and fid name the feed, aid carries
		// the story id, and the item title must become the notification title.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "<push fn=\"Breaking Alerts\" fid=\"F23\"><item aid=\""
				+ id + "\"><title>Breaking news</title><description>Bridge closed</description></item></push>");
		// The RECEIVE intent goes straight to a built receiver service, not through deliver.
		Robolectric.buildService(C2DMReceiver.class, push).create().startCommand(0, 1);

		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Breaking news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// getSavedIntent reads the Intent held by the notification's PendingIntent, and that
		// Intent must carry FROMPUSHMESSAGE true.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("FROMPUSHMESSAGE", false));
		ItemViewerActivity viewer = (ItemViewerActivity) start(ItemViewerActivity.class, open);
		TextView title = (TextView) ((ContentViewGroup) viewer.findViewById(R.id.story_layout)).getCurrentScreenView().findViewById(R.id.story_title);
		assertEquals("Bridge closed for repairs", title.getText().toString());
	}

	@Test
	public void registrationErrorReachesOnErrorWithoutACrash() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		// An empty sender id is set before the switch. The test then expects the receiver's log
		// line "onError - INVALID_SENDER", no registration id and no new pushreg request.
		Configuration.SetProperty("push.senderid", "");
		int pushregs = server.getRequests("pushreg").size();
		SettingsTest.click(settings, "push.enabled");
		deliver();

		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("C2DMReceiver"))
			logged |= item.msg.equals("onError - INVALID_SENDER");
		assertTrue(logged);
		assertEquals("", C2DMessaging.getRegistrationId(app));
		assertEquals(pushregs, server.getRequests("pushreg").size());
		// the alert feeds were added without an account: the server's answer makes one
		SettingsTest.settle(server);
	}
}
