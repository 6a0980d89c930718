/*
 * Checks the news widgets under Robolectric by doing by hand what the launcher and the system
 * would. bind reads the provider's xml from the manifest meta-data, registers it with the shadow
 * AppWidgetManager and sends the update broadcast. addWidget then runs the configure activity.
 * runServices starts every service intent the app queued, which is how the widget's updates and
 * taps take effect. The tests cover folder paging and refresh, opening a story, moving on with the
 * alarm, a football folder kept from old preferences, and configuring with no account.
 */
package com.calvetro.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.ironman.NewsWidget;
import com.calvetro.mpp.ironman.NewsWidgetLarge;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.ironman.UpdateService;
import com.calvetro.mpp.ironman.WidgetConfigureActivity;

public class WidgetTest extends AppTestBase {
	/**
	 * The android namespace, needed to read the attributes of the provider's xml.
	 */
	private static final String NS = "http://schemas.android.com/apk/res/android";

	/** Binds a widget of the provider the manifest declares and sends it the update broadcast, as the launcher's host does. */
	private AppWidgetProviderInfo bind(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		ComponentName cn = new ComponentName(app, provider);
		// GET_META_DATA has to be passed, or the receiver's metaData is not filled in; the
		// meta-data entry names the provider xml resource.
		XmlResourceParser xml = app.getResources().getXml(app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the first start tag, the root element that holds the configure and
		// initialLayout attributes.
		while (xml.next() != XmlPullParser.START_TAG)
			;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = cn;
		// The configure attribute is a class name, turned into a ComponentName within the app.
		info.configure = new ComponentName(app, xml.getAttributeValue(NS, "configure"));
		info.initialLayout = xml.getAttributeResourceValue(NS, "initialLayout", 0);
		shadowOf(awm).addInstalledProvider(info);
		shadowOf(awm).bindAppWidgetId(id, cn);
		// A fresh provider gets the update broadcast for just this id; any services it starts are
		// run next.
		provider.newInstance().onReceive(app,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runServices();
		return info;
	}

	/** Adds a widget: bind, then its configure activity, where the user picks the folder. */
	private void addWidget(Class<? extends AppWidgetProvider> provider, int id, String folder) throws Exception {
		AppWidgetProviderInfo info = bind(provider, id);
		// The configure activity is started with the widget id, as the host would start it.
		Activity cfg = start(WidgetConfigureActivity.class,
				new Intent().setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ListView list = (ListView) cfg.findViewById(R.id.category_list);
		// Walks the list to the first group row whose label equals the folder name.
		int pos = 0;
		while (!(list.getAdapter().getItem(pos) instanceof GroupListItem
				&& ((GroupListItem) list.getAdapter().getItem(pos)).getLabel().equals(folder)))
			pos++;
		list.performItemClick(null, pos, pos);
		// RESULT_OK from the configure activity means the widget is set up.
		assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
		runServices();
	}

	/** Starts every service the app or a tapped widget control asked for, as the system does. */
	private void runServices() {
		Intent i;
		// Drains the queue of started services. Each intent gets its own UpdateService, created
		// and given startCommand with flags 0 and start id 1. The loop keeps going while intents
		// remain, so a service queued during a run is handled too.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);
	}

	private View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private void waitText(final int id, final int viewId, final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The widget's view is null until the first update reaches the manager, so that
				// case counts as not ready.
				View v = widget(id) == null ? null : widget(id).findViewById(viewId);
				return v instanceof TextView && expected.equals(((TextView) v).getText().toString());
			}
		});
	}

	/**
	 * A control's click only queues a service intent, so services run right after the click.
	 */
	private void tap(int id, int viewId) {
		widget(id).findViewById(viewId).performClick();
		runServices();
	}

	@Test
	public void aWidgetShowsTheChosenFolderPagesRefreshesAndOpensTheStory() throws Exception {
		firstRun();
		addWidget(NewsWidgetLarge.class, 7, "Tweets");
		waitText(7, R.id.headline_title, "@newsroom: Council vote done, park approved.");
		waitText(7, R.id.category, "Tweets");
		tap(7, R.id.right);
		waitText(7, R.id.headline_title, "@weatherdesk: Rain warning for the coast until Friday.");
		tap(7, R.id.left);
		waitText(7, R.id.headline_title, "@newsroom: Council vote done, park approved.");

		// The update request count is taken first, so the later check proves the refresh reached
		// the server.
		final int updates = server.getRequests("update").size();
		// The new story goes into feed F19, and its id is kept for the intent check.
		String storyId = server.addStory("F19", "@newsroom: Widget refresh brings this story", "New text.");
		tap(7, R.id.refresh);
		waitText(7, R.id.headline_title, "@newsroom: Widget refresh brings this story");
		assertTrue(server.getRequests("update").size() > updates);

		// Tapping the headline starts the viewer with the story id and its folder in the extras.
		widget(7).findViewById(R.id.story_layout).performClick();
		Activity story = startNext();
		assertTrue(story instanceof ItemViewerActivity);
		assertEquals(storyId, story.getIntent().getStringExtra("STORY_ID"));
		assertEquals("G19", story.getIntent().getStringExtra("BOOKMARKID"));
	}

	@Test
	public void aSmallWidgetMovesToTheNextStoryOnItsInterval() throws Exception {
		firstRun();
		addWidget(NewsWidget.class, 8, "Top News");
		waitText(8, R.id.headline_title, "City council approves new riverside park");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent holds the service intent; running it stands in
		// for the interval firing.
		PendingIntent next = shadowOf(am).getNextScheduledAlarm().operation;
		Robolectric.buildService(UpdateService.class, shadowOf(next).getSavedIntent()).create().startCommand(0, 1);
		waitText(8, R.id.headline_title, "Storm brings heavy rain to the coast");
	}

	@Test
	public void aFootballFolderShowsItsGame() throws Exception {
		firstRun();
		// A widget of the previous version kept its folder in the "widgets" preferences.
		app.getSharedPreferences("widgets", 0).edit().putBoolean("9_widget_configured", true).putString("9_widget_catid", "G411")
				.commit();
		bind(NewsWidget.class, 9);
		waitText(9, R.id.home_team, "Harbor City Gulls");
		waitText(9, R.id.away_team, "Ridge Valley Rams");
		// The scores are read once the team names have shown up, so the game is already on the
		// widget.
		assertEquals("24", ((TextView) widget(9).findViewById(R.id.home_score)).getText().toString());
		assertEquals("17", ((TextView) widget(9).findViewById(R.id.away_score)).getText().toString());
	}

	@Test
	public void withoutAnAccountConfiguringSendsTheUserToAccountSetup() throws Exception {
		Activity cfg = start(WidgetConfigureActivity.class,
				new Intent(app, WidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		// firstRun is not called here, so there is no account, and configuring starts
		// AccountSetup.
		assertEquals(AccountSetup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cfg.isFinishing());
		// The configure activity finishes with RESULT_CANCELED, so the host does not add the
		// widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cfg).getResultCode());
	}
}
