/*
 * Checks that Configuration, once given the app context, serves properties, whole numbers and
 * edition choices, and that setNavigator replaces the configured layout.
 */
package com.calvetro.mpp.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.calvetro.mpp.AppTestBase;

public class ConfigurationTest extends AppTestBase {
	@Test
	public void readsPropertiesAndEditionsAndLetsSavedLayoutsOverrideThem() {
		Configuration.getInstance(app);
		assertEquals("ironman-android", Configuration.getDistribution());
		assertEquals(25, Configuration.getPropertyInt("max_items_per_feed"));
		// A missing key gives an empty string rather than null.
		assertEquals("", Configuration.getProperty("no-such-key"));

		assertEquals(2, Configuration.getEditionSelectionCount());
		// Index 1 is the second of the two editions.
		assertEquals("en-GB", Configuration.getEditionSelection(1).locale);
		assertEquals("United Kingdom", Configuration.getEditionSelection(1).Label);

		assertEquals(4, Configuration.navigator_layout());
		Configuration.setNavigator("7");
		assertEquals(7, Configuration.navigator_layout());
	}
}
