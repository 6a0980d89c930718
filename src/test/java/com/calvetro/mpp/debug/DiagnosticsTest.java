/*
 * Checks the Diagnostics singleton against the settings it reads and writes. Private static fields
 * are set through reflection: mInstance is cleared around each test, and Configuration's
 * mAppContext is saved and restored. Each test's first getInstance therefore reads the settings
 * afresh, and no test leaves its context or singleton to the next. Renaming either field breaks
 * these tests at run time, not at compile time.
 */
package com.calvetro.mpp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvetro.mpp.data.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.EOFException;
import java.lang.reflect.Field;

/**
 * Diagnostics levels: isEnabled(n) only while enabled and for n up to the log level; the flag and
 * level are read from the settings lazily, and nothing breaks before a context exists.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest
{
	/**
	 * The context that was in Configuration before this test ran, put back in tearDown.
	 */
	private Context mSavedContext;

	private static Field field(Class<?> cls, String name) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		// setAccessible is what allows reading and writing these private fields.
		f.setAccessible(true);
		return f;
	}

	/** Drops the singleton so the next getInstance() reads the settings again. */
	private static void resetDiagnostics() throws Exception
	{
		// The field is static, so the target object passed is null.
		field(Diagnostics.class, "mInstance").set(null, null);
	}

	private static void setAppContext(Context context) throws Exception
	{
		field(Configuration.class, "mAppContext").set(null, context);
	}

	@Before
	public void setUp() throws Exception
	{
		// The context is saved before any test changes it.
		mSavedContext = (Context) field(Configuration.class, "mAppContext").get(null);
		resetDiagnostics();
	}

	@After
	public void tearDown() throws Exception
	{
		setAppContext(mSavedContext);
		resetDiagnostics();
	}

	@Test
	public void levelsUpToTheLogLevelWhileEnabled()
	{
		Diagnostics diag = Diagnostics.getInstance();
		// The second argument false keeps the flag in memory only and does not write it to the
		// settings.
		diag.setEnabled(true, false);
		diag.setLogLevel(4);
		assertTrue(diag.isEnabled());
		assertTrue(diag.isEnabled(1));
		assertTrue(diag.isEnabled(3));
		assertTrue(diag.isEnabled(4));
		// Levels above the log level are off; level 4 allows 1 through 4.
		assertFalse(diag.isEnabled(5));
		assertFalse(diag.isEnabled(6));
		assertEquals(4, diag.getLogLevel());

		diag.setLogLevel(6);
		assertTrue(diag.isEnabled(6));
	}

	@Test
	public void nothingWhileDisabled()
	{
		Diagnostics diag = Diagnostics.getInstance();
		diag.setEnabled(false, false);
		diag.setLogLevel(6);
		assertFalse(diag.isEnabled());
		for (int level = 1; level <= 6; level++)
			assertFalse(diag.isEnabled(level));
	}

	@Test
	public void worksWithoutAnApplicationContext() throws Exception
	{
		// With no context, getInstance must not fail, and the defaults leave everything disabled.
		setAppContext(null);
		Diagnostics diag = Diagnostics.getInstance();
		assertFalse(diag.isEnabled());
		assertFalse(diag.isEnabled(3));
		diag.setEnabled(true, true);
		diag.setLogLevel(5);
		assertTrue(diag.isEnabled(5));
		// Logging must not throw even though there is no context to read settings from.
		Diagnostics.d("DiagTest", "no context");
	}

	@Test
	public void storedSettingsAreReadOnFirstUseAndWrittenBack() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		setAppContext(app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes the values before the first getInstance reads them.
		prefs.edit().putBoolean("diag_enabled", true).putInt("diag_loglevel", 5).commit();

		Diagnostics diag = Diagnostics.getInstance();
		assertTrue(diag.isEnabled(5));
		assertFalse(diag.isEnabled(6));

		// true writes the flag to the settings, and setLogLevel writes its level too.
		diag.setEnabled(false, true);
		diag.setLogLevel(3);
		assertFalse(prefs.getBoolean("diag_enabled", true));
		assertEquals(3, prefs.getInt("diag_loglevel", 0));

		// the flag is kept in memory only when not persisted
		diag.setEnabled(true, false);
		// The stored flag is still false from the save above, while the flag in memory is now
		// true.
		assertFalse(prefs.getBoolean("diag_enabled", true));
		assertTrue(diag.isEnabled(3));
	}

	@Test
	public void loggersForwardToLog()
	{
		// Logs from earlier tests are cleared, so only the calls below are counted.
		ShadowLog.clear();
		Diagnostics.d("DiagTest", "d");
		Diagnostics.i("DiagTest", "i");
		Diagnostics.v("DiagTest", "v");
		Diagnostics.w("DiagTest", "w");
		Diagnostics.w("DiagTest", new EOFException());
		Diagnostics.e("DiagTest", "e");
		Diagnostics.e("DiagTest", new OutOfMemoryError());
		// Seven calls give seven entries, one for each call, including the overloads that take a
		// Throwable.
		assertEquals(7, ShadowLog.getLogsForTag("DiagTest").size());
	}
}
