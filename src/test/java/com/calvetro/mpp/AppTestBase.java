package com.calvetro.mpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.ironman.R;

import stubserver.MppStubServer;

/**
 * The host's part shared by the tests: the stand-in content server runs in-process, and the
 * app's singletons start empty for each test as they do in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Class names under com.calvetro.mpp whose static state is cleared before each test.
	 */
	private static final String[] SINGLETONS = { "data.AdvertisingCache", "data.AppSettings", "data.ArticleContentCache",
			"data.CacheMonitor", "data.Configuration", "data.CustomDataManager", "data.EnclosureImageCache",
			"data.GroupDataCache", "data.ItemsDataCache", "data.ShareManager", "data.WidgetDataCache", "debug.Diagnostics" };

	/**
	 * Static, so one server serves every test in this class loader.
	 */
	private static MppStubServer sServer;
	protected MppStubServer server;
	protected Application app;

	@Before
	public void startHost() throws Exception {
		// A system property overrides the port given in the properties.
		int port = Integer.getInteger("stubserver.port", MppStubServer.portFromProperties());
		if (sServer == null) {
			try {
				// Throws IllegalStateException when the port is taken; port 0 then takes any free
				// one.
				sServer = MppStubServer.start(port);
			} catch (IllegalStateException e) {
				// another sandbox of this run (its own class loader) holds the port
				sServer = MppStubServer.start(0);
			}
		}
		server = sServer;
		// The port actually bound, which can differ from the one asked for.
		port = server.getPort();
		app = RuntimeEnvironment.getApplication();
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.calvetro.mpp." + name);
			for (Field f : c.getDeclaredFields()) {
				// Clears static, non-final reference fields that hold the class's own instance or
				// whose names start with mApp or mActivity; primitives and finals keep their
				// values.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
						&& (f.getType() == c || f.getName().startsWith("mApp") || f.getName().startsWith("mActivity"))) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// For example, properties naming port 8080 and a server on 51234: every ":8080/" becomes
		// ":51234/".
		if (port != MppStubServer.portFromProperties()) {
			// this run's server listens on another port: the properties point the app at it
			Configuration.getInstance(app);
			Field f = Configuration.class.getDeclaredField("config_properties");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, String> properties = (Map<String, String>) f.get(null);
			for (Map.Entry<String, String> e : properties.entrySet())
				e.setValue(e.getValue().replace(":" + MppStubServer.portFromProperties() + "/", ":" + port + "/"));
		}
	}

	/** Runs the main looper until the condition holds; background threads run for real. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// One 45-second limit across all polls.
		long end = System.currentTimeMillis() + 45000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives background threads time between polls.
			Thread.sleep(20);
		}
	}

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() runs the activity through create, start, resume and visible.
		ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
		return ctl.get();
	}

	/** Waits for the next activity the app starts and gives its intent. */
	protected Intent nextIntent() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The next activity the app started, which the host starts in turn. */
	protected Activity startNext() throws Exception {
		Intent next = nextIntent();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(c, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** First run as a user makes it: launch, terms, edition, push prompt, account, then home. */
	protected ContentListActivity firstRun() throws Exception {
		start(ContentListActivity.class, new Intent(app, ContentListActivity.class));
		Activity setup = startNext();
		// Loops while setup shows the terms button or the edition list; the first edition is
		// picked.
		while (setup.findViewById(R.id.accept_btn) != null || setup.findViewById(R.id.category_list) != null) {
			View accept = setup.findViewById(R.id.accept_btn);
			if (accept != null)
				accept.performClick();
			else
				((android.widget.ListView) setup.findViewById(R.id.category_list)).performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once setup is done, the next activity started is home.
		return (ContentListActivity) startNext();
	}
}
