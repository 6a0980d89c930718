/*
 * Pins down the Utils rules the app leans on. Number parsing gives zero for bad input, and
 * timestamp parsing takes several server formats and gives the current time rather than null for
 * unreadable input. Other tests cover age from a date of birth, time-since labels, date, time and
 * sports period labels, and day and month comparisons. local() builds dates in the default time
 * zone, so the local-time expectations hold wherever the tests run. Expected labels come from the
 * same string resources the code uses.
 */
package com.calvetro.mpp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.ironman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * The Utils rules the jobs rest on: parsing that never throws, date formats of the server's
 * inputs, time-since and date-separator labels, and day comparisons. Expected labels are built
 * from the same string resources, so they hold for placeholder and real texts alike.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	/**
	 * Millisecond spans used to build the time-since cases.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	// 2011-05-12 18:23:45 UTC
	private static final long MAY_12_UTC = 1305224625000L;

	private Context ctx()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * clear() zeroes the seconds and milliseconds, so two calls with the same arguments give equal
	 * dates. The month is Calendar's zero-based constant.
	 */
	private static Date local(int year, int month, int day, int hour, int minute)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, hour, minute);
		return cal.getTime();
	}

	/* numbers */

	@Test
	public void numbersParseAndBadInputGivesZero()
	{
		assertEquals(42, Utils.ParseInteger("42"));
		// The spaces around the number are dropped, while a decimal such as 3.5 gives 0, not 3.
		assertEquals(7, Utils.ParseInteger(" 7 "));
		assertEquals(-3, Utils.ParseInteger("-3"));
		assertEquals(0, Utils.ParseInteger(""));
		assertEquals(0, Utils.ParseInteger(null));
		assertEquals(0, Utils.ParseInteger("abc"));
		assertEquals(0, Utils.ParseInteger("3.5"));

		assertEquals(1305224625L, Utils.ParseLong("1305224625"));
		assertEquals(0L, Utils.ParseLong("x1"));
		assertEquals(0L, Utils.ParseLong(null));

		assertEquals(14.0f, Utils.ParseFloat("14.0"), 0f);
		// A leading dot is accepted, and text that is not a number gives 0.
		assertEquals(0.5f, Utils.ParseFloat(".500"), 0f);
		assertEquals(0f, Utils.ParseFloat(""), 0f);
		assertEquals(0f, Utils.ParseFloat("n/a"), 0f);

		assertEquals(3.0, Utils.getVersionFromString("3.0"), 0);
		// A third part is dropped, and a leading letter makes the whole string unreadable, giving
		// 0.
		assertEquals(3.0, Utils.getVersionFromString("3.0.2"), 0);
		assertEquals(0, Utils.getVersionFromString("v3"), 0);
	}

	/* date parsing */

	@Test
	public void timestampsOfTheServerInputs()
	{
		// Facebook created_time
		assertEquals(MAY_12_UTC, Utils.ParseTimestamp("2011-05-12T18:23:45+0000").getTime());
		// ISO 8601 extended, with Z, an offset or fractions
		assertEquals(MAY_12_UTC, Utils.ParseTimestamp("2011-05-12T18:23:45Z").getTime());
		// 20:23:45 at +02:00 is 18:23:45 UTC, the same instant as MAY_12_UTC.
		assertEquals(MAY_12_UTC, Utils.ParseTimestamp("2011-05-12T20:23:45+02:00").getTime());
		// A fraction of .25 adds 250 ms.
		assertEquals(MAY_12_UTC + 250, Utils.ParseTimestamp("2011-05-12T18:23:45.25Z").getTime());
		// SportsML start-date-time (basic form)
		assertEquals(1305243000000L, Utils.ParseTimestamp("20110512T193000-0400").getTime());
		// RSS (RFC 822)
		assertEquals(MAY_12_UTC, Utils.ParseTimestamp("Thu, 12 May 2011 18:23:45 GMT").getTime());
		assertEquals(MAY_12_UTC, Utils.ParseTimestamp("Thu, 12 May 2011 18:23:45 +0000").getTime());
		// no zone: local time
		assertEquals(local(2011, Calendar.MAY, 12, 18, 23).getTime() + 45000,
				Utils.ParseTimestamp("2011-05-12 18:23:45").getTime());
	}

	@Test
	public void tenCharacterDatesAreLocalMidnight()
	{
		// Both the year-first and the month-first ten-character forms give midnight local time.
		assertEquals(local(2011, Calendar.MAY, 12, 0, 0), Utils.ParseDate("2011-05-12"));
		assertEquals(local(2011, Calendar.MAY, 12, 0, 0), Utils.ParseDate("05/12/2011"));
	}

	@Test
	public void unreadableDatesGiveNowAndNeverNull()
	{
		// A date out of range and bare epoch seconds are unreadable too, as are null and empty
		// strings.
		String[] bad = { null, "", "TBD", "garbage", "2011-13-45T99:00:00Z", "1305224625" };
		for (String value : bad)
		{
			// The result has to fall between the two clock readings, which shows it is the current
			// time.
			long before = System.currentTimeMillis();
			Date date = Utils.ParseTimestamp(value);
			long after = System.currentTimeMillis();
			assertNotNull(date);
			assertTrue(value, date.getTime() >= before && date.getTime() <= after);
			assertNotNull(Utils.ParseDate(value));
		}
	}

	@Test
	public void ageFromDateOfBirth()
	{
		// A birthday exactly 30 years ago today gives 30, and the same birthday a day later gives
		// 29 because it has not been reached yet.
		Calendar dob = Calendar.getInstance();
		dob.add(Calendar.YEAR, -30);
		String today30 = String.format("%04d-%02d-%02d", dob.get(Calendar.YEAR), dob.get(Calendar.MONTH) + 1, dob.get(Calendar.DAY_OF_MONTH));
		assertEquals("30", Utils.getAgeFromDOB(today30));

		dob.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow30 = String.format("%04d-%02d-%02d", dob.get(Calendar.YEAR), dob.get(Calendar.MONTH) + 1, dob.get(Calendar.DAY_OF_MONTH));
		assertEquals("29", Utils.getAgeFromDOB(tomorrow30));

		assertEquals("", Utils.getAgeFromDOB(""));
		assertEquals("", Utils.getAgeFromDOB("unknown"));
	}

	/* time since */

	@Test
	public void timeSinceUsesTheLargestWholeUnit()
	{
		Context c = ctx();
		long now = MAY_12_UTC;
		// 30 seconds still uses the one-minute label, and so does a time in the future.
		assertEquals(c.getString(R.string.minuteago), Utils.formatTimeSince(c, now, now - 30 * 1000L));
		assertEquals(c.getString(R.string.minuteago), Utils.formatTimeSince(c, now, now + HOUR)); // future
		assertEquals(c.getString(R.string.minuteago_fmt, 5L), Utils.formatTimeSince(c, now, now - 5 * MINUTE));
		assertEquals(c.getString(R.string.hourago), Utils.formatTimeSince(c, now, now - HOUR));
		// 3 h 59 min gives 3 hours, so the count is truncated, not rounded.
		assertEquals(c.getString(R.string.hourago_fmt, 3L), Utils.formatTimeSince(c, now, now - 3 * HOUR - 59 * MINUTE));
		assertEquals(c.getString(R.string.dayago), Utils.formatTimeSince(c, now, now - DAY));
		assertEquals(c.getString(R.string.dayago_fmt, 6L), Utils.formatTimeSince(c, now, now - 6 * DAY));
		// From 7 days on the unit becomes weeks, so 21 days gives 3.
		assertEquals(c.getString(R.string.weekago), Utils.formatTimeSince(c, now, now - 7 * DAY));
		assertEquals(c.getString(R.string.weekago_fmt, 3L), Utils.formatTimeSince(c, now, now - 21 * DAY));

		assertEquals(c.getString(R.string.minuteabv_fmt, 5L), Utils.formatTimeSinceAbbreviated(c, now, now - 5 * MINUTE));
		// 90 minutes gives the single-hour label in the short form.
		assertEquals(c.getString(R.string.hourabv), Utils.formatTimeSinceAbbreviated(c, now, now - 90 * MINUTE));
		assertEquals(c.getString(R.string.weekabv_fmt, 2L), Utils.formatTimeSinceAbbreviated(c, now, now - 14 * DAY));
	}

	/* date labels */

	@Test
	public void dateSeparatorsAndLongDates()
	{
		Context c = ctx();
		// A Thursday evening at 19:05, used for every label below.
		Date thursday = local(2011, Calendar.MAY, 12, 19, 5);
		String thu = c.getString(R.string.thursday_abbr);
		String may = c.getString(R.string.may);

		assertEquals(thu + ", " + may + " 12", Utils.formatDateSeparator(c, thursday));
		assertEquals(may + " 2011", Utils.formatDateSeparatorByMonth(c, thursday));
		assertEquals(thu + ", " + may + " 12, 2011", Utils.formatDateLong(c, thursday, true));
		assertEquals(may + " 12, 2011", Utils.formatDateLong(c, thursday, false));

		// The clock is 12-hour with no leading zero: 00:30 is 12:30 am and noon is 12:00 pm.
		assertEquals("7:05 " + c.getString(R.string.pm), Utils.formatTime(c, thursday));
		assertEquals("12:30 " + c.getString(R.string.am), Utils.formatTime(c, local(2011, Calendar.MAY, 12, 0, 30)));
		assertEquals("12:00 " + c.getString(R.string.pm), Utils.formatTime(c, local(2011, Calendar.MAY, 12, 12, 0)));
	}

	@Test
	public void periodLabels()
	{
		Context c = ctx();
		String q = c.getString(R.string.sports_q);
		String h = c.getString(R.string.sports_h);
		String ot = c.getString(R.string.sports_ot);

		// The ordinal suffix follows the number, then the period unit; EVENT_UNKNOWNPERIODS is
		// labelled like quarters.
		assertEquals("1" + c.getString(R.string.st) + " " + q, Utils.formatPeriodShort(c, "1", SportsEvent.EVENT_QUARTERPERIODS));
		assertEquals("2" + c.getString(R.string.nd) + " " + q, Utils.formatPeriodShort(c, "2", SportsEvent.EVENT_UNKNOWNPERIODS));
		assertEquals("3" + c.getString(R.string.rd) + " " + q, Utils.formatPeriodShort(c, "3", SportsEvent.EVENT_QUARTERPERIODS));
		assertEquals("4" + c.getString(R.string.th) + " " + q, Utils.formatPeriodShort(c, "4", SportsEvent.EVENT_QUARTERPERIODS));
		assertEquals("2" + c.getString(R.string.nd) + " " + h, Utils.formatPeriodShort(c, "2", SportsEvent.EVENT_HALFPERIODS));
		// A period after the regular count is overtime. Period 5 of quarters and period 3 of
		// halves give the overtime label, and period 6 of quarters gives 2 before it, the second
		// overtime.
		assertEquals(ot, Utils.formatPeriodShort(c, "5", SportsEvent.EVENT_QUARTERPERIODS));
		assertEquals(ot, Utils.formatPeriodShort(c, "3", SportsEvent.EVENT_HALFPERIODS));
		assertEquals("2" + ot, Utils.formatPeriodShort(c, "6", SportsEvent.EVENT_QUARTERPERIODS));
		// An empty period gives an empty label.
		assertEquals("", Utils.formatPeriodShort(c, "", SportsEvent.EVENT_QUARTERPERIODS));
	}

	/* day comparisons */

	@Test
	public void sameDayAndPastDays()
	{
		// A day is compared by calendar date, not by a 24 h span: 00:01 and 23:59 match, while
		// 23:59 and the next midnight do not.
		Date morning = local(2011, Calendar.MAY, 12, 0, 1);
		Date night = local(2011, Calendar.MAY, 12, 23, 59);
		Date nextDay = local(2011, Calendar.MAY, 13, 0, 0);
		assertTrue(Utils.isSameDay(morning, night));
		assertFalse(Utils.isSameDay(night, nextDay));
		// The same date a year apart is a different day.
		assertFalse(Utils.isSameDay(local(2010, Calendar.MAY, 12, 12, 0), local(2011, Calendar.MAY, 12, 12, 0)));
		assertTrue(Utils.isSameMonth(morning, local(2011, Calendar.MAY, 31, 12, 0)));
		assertFalse(Utils.isSameMonth(morning, local(2011, Calendar.JUNE, 1, 12, 0)));

		// the sentinel the adapters start from matches no real day
		assertFalse(Utils.isSameDay(Utils.MaximumDate, new Date()));
		assertFalse(Utils.isSameMonth(Utils.MaximumDate, new Date()));
		assertTrue(Utils.MaximumDate.after(new Date()));

		// One Calendar is moved back a day and then forward two, giving yesterday and then
		// tomorrow.
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date yesterday = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 2);
		Date tomorrow = cal.getTime();

		assertTrue(Utils.isToday(now));
		assertFalse(Utils.isToday(yesterday));
		// The epoch is never today.
		assertFalse(Utils.isToday(new Date(0)));
		assertTrue(Utils.isThisMonth(now));
		assertTrue(Utils.isDayPast(yesterday));
		// Only days before today are past, so neither now nor tomorrow counts.
		assertFalse(Utils.isDayPast(now));
		assertFalse(Utils.isDayPast(tomorrow));
	}
}
