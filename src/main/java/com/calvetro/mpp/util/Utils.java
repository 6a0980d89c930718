package com.calvetro.mpp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.data.ShareManager;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: lenient number and date parsing, date and time formatting from the app's
 * strings, pixels, drawables by name, network state and the share dialog.
 */
public final class Utils
{
	private static final String TAG = "Utils";

	/**
	 * Later than any real date; a start value for "current day" and for running minimums.
	 */
	public static final Date MaximumDate = new Date(Long.MAX_VALUE);

	/**
	 * Milliseconds, for the age buckets in formatSince.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private static final int[] MONTHS = { R.string.january, R.string.february, R.string.march,
			R.string.april, R.string.may, R.string.june, R.string.july, R.string.august,
			R.string.september, R.string.october, R.string.november, R.string.december };

	// Indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first).
	private static final int[] WEEKDAYS = { R.string.sunday_abbr, R.string.monday_abbr,
			R.string.tuesday_abbr, R.string.wednesday_abbr, R.string.thursday_abbr,
			R.string.friday_abbr, R.string.saturday_abbr };

	// ISO 8601 in its extended (2011-05-12T18:23:45+00:00, Facebook's +0000) and basic
	// (SportsML 20110512T193000-0400) forms, with optional time, seconds, fraction and zone.
	private static final Pattern ISO_DATE = Pattern.compile(
			"(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	// RSS (RFC 822) dates and US style dates.
	private static final String[] OTHER_DATE_FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm zzz",
			"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
			"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm",
			"MM/dd/yyyy" };

	private Utils()
	{
	}

	/* ====== */
	/* Numbers */
	/* ====== */

	/**
	 * 0 for null, empty or malformed input.
	 */
	public static int ParseInteger(String value)
	{
		if (value == null)
			return 0;
		try
		{
			// " 42 " gives 42; a value past the int range throws and gives 0.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static long ParseLong(String value)
	{
		if (value == null)
			return 0;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static float ParseFloat(String value)
	{
		if (value == null)
			return 0;
		try
		{
			return Float.parseFloat(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * "3.0" or "3.0.2" gives 3.0 (major.minor); 0 for malformed input.
	 */
	public static double getVersionFromString(String version)
	{
		if (version == null)
			return 0;
		String v = version.trim();
		int dot = v.indexOf('.');
		if (dot >= 0)
		{
			int second = v.indexOf('.', dot + 1);
			if (second >= 0)
				v = v.substring(0, second);
		}
		try
		{
			return Double.parseDouble(v);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/* ===== */
	/* Dates */
	/* ===== */

	/**
	 * A date such as "2011-05-12" or "05/12/2011" (local midnight); now when it cannot be read.
	 */
	public static Date ParseDate(String value)
	{
		return ParseTimestamp(value);
	}

	/**
	 * A date and time from RSS, SportsML or Facebook: ISO 8601 extended or basic form (a missing
	 * zone means local time), RFC 822, or MM/dd/yyyy with an optional time. Never null; now when
	 * the value cannot be read.
	 */
	public static Date ParseTimestamp(String value)
	{
		Date date = null;
		if (value != null)
		{
			String s = value.trim();
			date = parseIso(s);
			if (date == null)
				date = parseOther(s);
		}
		if (date == null)
		{
			// A null value also lands here and yields the current time.
			Diagnostics.w(TAG, "unreadable date: " + value);
			date = new Date();
		}
		return date;
	}

	private static Date parseIso(String s)
	{
		// Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction, 8 zone. 4 and 5
		// come together or not at all, and 6 needs them.
		Matcher m = ISO_DATE.matcher(s);
		if (!m.matches())
			return null;

		// Without a zone the fields are taken as device-local time.
		TimeZone zone = TimeZone.getDefault();
		String z = m.group(8);
		if (z != null)
		{
			if (z.equals("Z"))
			{
				zone = TimeZone.getTimeZone("GMT");
			}
			else
			{
				// "+05:30" and "+0530" give GMT+05:30; "-04" gives GMT-04:00.
				String digits = z.substring(1).replace(":", "");
				String mm = digits.length() > 2 ? digits.substring(2) : "00";
				zone = TimeZone.getTimeZone("GMT" + z.charAt(0) + digits.substring(0, 2) + ":" + mm);
			}
		}

		Calendar cal = Calendar.getInstance(zone);
		// Clears the current time out of the calendar, so unset fields are zero: "2011-05-12" is
		// 00:00:00.000.
		cal.clear();
		// Non-lenient, so hour 25 or day 32 throws in getTime instead of rolling into the next day
		// or month.
		cal.setLenient(false);
		cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
		cal.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
		if (m.group(4) != null)
		{
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
		}
		if (m.group(6) != null)
			cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
		if (m.group(7) != null)
		{
			// Fraction to milliseconds by padding or cutting to three digits: ".5" is 500 ms,
			// ".123456" is 123 ms (cut, not rounded).
			String fraction = (m.group(7) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		try
		{
			return cal.getTime();
		}
		catch (IllegalArgumentException e)
		{
			// out-of-range field, e.g. month 13
			return null;
		}
	}

	private static Date parseOther(String s)
	{
		for (String format : OTHER_DATE_FORMATS)
		{
			// A new formatter each pass, since SimpleDateFormat is not thread-safe; Locale.US so
			// English day and month names parse on any device.
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(s, pos);
			// The whole string must be consumed; a format that reads only a prefix is passed over.
			if (date != null && pos.getIndex() == s.length())
				return date;
		}
		return null;
	}

	/**
	 * Age in whole years from a date of birth such as "1985-03-15"; "" when it cannot be read.
	 */
	public static String getAgeFromDOB(String dob)
	{
		if (dob == null)
			return "";
		String s = dob.trim();
		// No fallback to now here, so an unreadable date gives "" instead of age 0.
		Date birth = parseIso(s);
		if (birth == null)
			birth = parseOther(s);
		if (birth == null)
			return "";

		Calendar born = Calendar.getInstance();
		born.setTime(birth);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// One less before this year's birthday: born 1985-03-15, the age on 2011-03-14 is 25 and
		// on 2011-03-15 is 26.
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)))
		{
			age--;
		}
		return Integer.toString(age);
	}

	private static Calendar calendar(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static boolean isSameDay(Date d1, Date d2)
	{
		Calendar c1 = calendar(d1);
		Calendar c2 = calendar(d2);
		// Same calendar day in the device zone, not within 24 hours: 23:59 and 00:01 the next day
		// differ.
		return c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isSameMonth(Date d1, Date d2)
	{
		Calendar c1 = calendar(d1);
		Calendar c2 = calendar(d2);
		return c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	public static boolean isToday(Date date)
	{
		return isSameDay(date, new Date());
	}

	public static boolean isThisMonth(Date date)
	{
		return isSameMonth(date, new Date());
	}

	/**
	 * True when the date falls on a day before today.
	 */
	public static boolean isDayPast(Date date)
	{
		Calendar today = Calendar.getInstance();
		// HOUR_OF_DAY, not HOUR, so this is local midnight whatever the time of day; any time
		// today is not past.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return date.getTime() < today.getTimeInMillis();
	}

	/**
	 * "7:05 pm" style, with the am/pm strings.
	 */
	public static String formatTime(Context context, Date date)
	{
		Calendar cal = calendar(date);
		// HOUR runs 0-11, so 0 shows as 12: 00:05 is "12:05 am", 12:30 is "12:30 pm".
		int hour = cal.get(Calendar.HOUR);
		if (hour == 0)
			hour = 12;
		String ampm = context.getString(cal.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R.string.pm);
		return String.format(Locale.US, "%d:%02d %s", hour, cal.get(Calendar.MINUTE), ampm);
	}

	/**
	 * "Mon, May 12, 2011"; the weekday only when withWeekday is set.
	 */
	public static String formatDateLong(Context context, Date date, boolean withWeekday)
	{
		Calendar cal = calendar(date);
		StringBuilder sb = new StringBuilder();
		if (withWeekday)
		{
			sb.append(context.getString(WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1])).append(", ");
		}
		// Calendar.MONTH is 0-based, matching MONTHS.
		sb.append(context.getString(MONTHS[cal.get(Calendar.MONTH)])).append(' ');
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(", ");
		sb.append(cal.get(Calendar.YEAR));
		return sb.toString();
	}

	/**
	 * Day-bucket label: "Mon, May 12".
	 */
	public static String formatDateSeparator(Context context, Date date)
	{
		Calendar cal = calendar(date);
		return context.getString(WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]) + ", "
				+ context.getString(MONTHS[cal.get(Calendar.MONTH)]) + " "
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Month-bucket label: "May 2011".
	 */
	public static String formatDateSeparatorByMonth(Context context, Date date)
	{
		Calendar cal = calendar(date);
		return context.getString(MONTHS[cal.get(Calendar.MONTH)]) + " " + cal.get(Calendar.YEAR);
	}

	/**
	 * "1 minute ago", "5 minutes ago", ... "3 weeks ago"; a time in the future counts as one
	 * minute.
	 */
	public static String formatTimeSince(Context context, long now, long timestamp)
	{
		return formatSince(context, now, timestamp, new int[] {
				R.string.minuteago, R.string.minuteago_fmt, R.string.hourago, R.string.hourago_fmt,
				R.string.dayago, R.string.dayago_fmt, R.string.weekago, R.string.weekago_fmt });
	}

	/**
	 * As formatTimeSince with the abbreviated strings ("5m", "2h" ...).
	 */
	public static String formatTimeSinceAbbreviated(Context context, long now, long timestamp)
	{
		return formatSince(context, now, timestamp, new int[] {
				R.string.minuteabv, R.string.minuteabv_fmt, R.string.hourabv, R.string.hourabv_fmt,
				R.string.dayabv, R.string.dayabv_fmt, R.string.weekabv, R.string.weekabv_fmt });
	}

	/**
	 * ids: singular and _fmt string for minutes, hours, days and weeks, in that order.
	 */
	private static String formatSince(Context context, long now, long timestamp, int[] ids)
	{
		// A future timestamp makes diff negative; it falls in the minute bucket with count 0.
		long diff = now - timestamp;
		long count;
		int unit;
		if (diff < HOUR)
		{
			count = diff / MINUTE;
			unit = 0;
		}
		else if (diff < DAY)
		{
			count = diff / HOUR;
			unit = 1;
		}
		else if (diff < WEEK)
		{
			count = diff / DAY;
			unit = 2;
		}
		else
		{
			count = diff / WEEK;
			unit = 3;
		}
		// 0 and 1 both take the singular string, so anything under two minutes reads as one
		// minute. E.g. 90 minutes is one hour, 150 minutes is 2 hours, 10 days is one week, 45
		// days is 6 weeks.
		if (count <= 1)
			return context.getString(ids[unit * 2]);
		// The _fmt strings are formats that take the count as a long.
		return context.getString(ids[unit * 2 + 1], count);
	}

	/**
	 * Short period label: "2nd Q" (quarters, and unknown styles), "1st H" (halves), "OT" or
	 * "2OT" after regulation. "" when the period is not a positive number.
	 */
	public static String formatPeriodShort(Context context, String period, int eventStyle)
	{
		// Non-numeric periods such as "OT" parse to 0 and give "".
		int n = ParseInteger(period);
		if (n <= 0)
			return "";

		boolean halves = (eventStyle == 1); // SportsEvent.EVENT_HALFPERIODS
		int regulation = halves ? 2 : 4;
		if (n > regulation)
		{
			// E.g. with quarters, period 5 is "OT" and 6 is "2OT"; with halves, period 3 is "OT".
			int ot = n - regulation;
			return (ot > 1 ? Integer.toString(ot) : "") + context.getString(R.string.sports_ot);
		}

		// Only 1 to 4 reach here, since n is at most the regulation count.
		int suffix;
		if (n == 1)
			suffix = R.string.st;
		else if (n == 2)
			suffix = R.string.nd;
		else if (n == 3)
			suffix = R.string.rd;
		else
			suffix = R.string.th;
		return n + context.getString(suffix) + " "
				+ context.getString(halves ? R.string.sports_h : R.string.sports_q);
	}

	/* ========= */
	/* Resources */
	/* ========= */

	/**
	 * dp to pixels for the screen density.
	 */
	public static int getPixels(Context context, int dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 is 15 px, 3 dp at 0.75 is 2
		// px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The drawable resource of that name, or null if the app has none.
	 */
	public static Drawable getDrawable(Context context, String name)
	{
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier gives 0 when no resource has that name.
		if (id == 0)
			return null;
		return res.getDrawable(id);
	}

	/**
	 * Drawable name for a category: "cat_" + the id in lower case with anything but letters and
	 * digits as "_", plus "_thumb" for the thumbnail version.
	 */
	private static String categoryDrawableName(String catId, boolean thumb)
	{
		// Lower-cased in Locale.US so the name does not depend on the device language. E.g.
		// "Top-Stories" gives "cat_top_stories" or "cat_top_stories_thumb"; null gives "cat_".
		String name = "cat_" + (catId == null ? "" : catId.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_"));
		return thumb ? name + "_thumb" : name;
	}

	/**
	 * The category's own drawable, or null when the app has none.
	 */
	public static Drawable getDrawableFromCategory(Context context, String catId, boolean thumb)
	{
		return getDrawable(context, categoryDrawableName(catId, thumb));
	}

	/**
	 * The category's drawable id; the generic thumbnail when the category has none.
	 */
	public static int getDrawableResource(Context context, String catId, boolean thumb)
	{
		int id = context.getResources().getIdentifier(categoryDrawableName(catId, thumb), "drawable",
				context.getPackageName());
		return id != 0 ? id : R.drawable.thumb;
	}

	/**
	 * Rebuilds the page-indicator dots: one per page, the current one focused.
	 */
	public static void setProgressBar(LinearLayout layout, int position, int count, Context context)
	{
		// Old dots go first; a position outside 0..count-1 leaves no dot focused, and count 0
		// leaves the layout empty.
		layout.removeAllViews();
		int padding = getPixels(context, Configuration.page_indicator_padding());
		for (int i = 0; i < count; i++)
		{
			ImageView dot = new ImageView(context);
			dot.setImageResource(i == position ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
			dot.setPadding(padding, 0, padding, 0);
			layout.addView(dot);
		}
	}

	/* ======= */
	/* Network */
	/* ======= */

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return info != null && info.isConnected();
	}

	/**
	 * True when the only data connection is slow 1xRTT mobile data.
	 */
	public static boolean only1xRttAvailable()
	{
		// Uses the application context, so callers need no Context of their own.
		Context context = Configuration.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE
				&& info.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT;
	}

	/**
	 * A Runnable (for runOnUiThread) that shows the "network unavailable" toast.
	 */
	public static Runnable getNetworkUnavailableToast(final Activity activity)
	{
		return new Runnable() {
			public void run()
			{
				Toast.makeText(activity, R.string.networkunavailable, Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Appends "key=value" with the value URL-encoded, as MppServerBase.addParam does, after "?"
	 * when the address has no query yet, else after "&".
	 */
	public static void addParam(StringBuilder sb, String key, String value)
	{
		sb.append(sb.indexOf("?") < 0 ? '?' : '&');
		sb.append(key);
		sb.append('=');
		try
		{
			// Form encoding: "a b&c" becomes "a+b%26c".
			sb.append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			Diagnostics.e(TAG, e);
		}
	}

	/**
	 * MD5 of the value as lower-case hex.
	 */
	public static String hashUnique(String value)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// b & 0xff gives 0-255, two hex digits per byte; the 16-byte digest makes 32
				// characters.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (UnsupportedEncodingException e)
		{
			Diagnostics.e(TAG, e);
		}
		return "";
	}

	/* ===== */
	/* Share */
	/* ===== */

	/**
	 * Registers the share choices the configuration allows (ShareManager keeps one per action).
	 */
	private static void registerShareEntries(Context context)
	{
		ShareManager manager = ShareManager.getInstance();
		if (Configuration.emailEnabled())
			manager.registerShareEntry(new ShareItem(R.drawable.mail, context.getString(R.string.share_email), ShareItem.EmailAction, false));
		if (Configuration.messagingEnabled())
			manager.registerShareEntry(new ShareItem(R.drawable.messages, context.getString(R.string.share_mms), ShareItem.SMSAction, false));
		if (Configuration.twitterEnabled())
			manager.registerShareEntry(new ShareItem(R.drawable.twitter, context.getString(R.string.share_twitter), ShareItem.TwitterAction, false));
		if (Configuration.faceBookEnabled())
			manager.registerShareEntry(new ShareItem(R.drawable.facebook, context.getString(R.string.share_facebook), ShareItem.FaceBookAction, false));
		if (Configuration.deliciousEnabled())
			manager.registerShareEntry(new ShareItem(R.drawable.delicious, context.getString(R.string.share_delicious), ShareItem.DeliciousAction, false));
		// The system share choice is registered whatever the configuration.
		manager.registerShareEntry(new ShareItem(R.drawable.other, context.getString(R.string.share_other), ShareItem.SystemAction, false));
	}

	/**
	 * Shows the share choices (share_item rows) for the story and starts the chosen one.
	 */
	public static void ShareStory(final Context context, final BaseItem item)
	{
		registerShareEntries(context);
		final ShareManager manager = ShareManager.getInstance();

		BaseAdapter adapter = new BaseAdapter() {
			public int getCount()
			{
				return manager.getShareItemsCount();
			}

			public Object getItem(int position)
			{
				return manager.getShareItemByIndex(position);
			}

			public long getItemId(int position)
			{
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = convertView;
				// Rows are reused through convertView; only icon and label change.
				if (row == null)
					row = LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
				ISupportShare share = manager.getShareItemByIndex(position);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(share.getIconResourceId());
				((TextView) row.findViewById(R.id.label)).setText(share.getLabel());
				return row;
			}
		};

		new AlertDialog.Builder(context)
			.setTitle(R.string.share_this_story)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// Dismissed before the share starts, so the list does not stay over the next
					// screen.
					dialog.dismiss();
					shareWith(context, manager.getShareItemByIndex(which), item);
				}
			})
			.show();
	}

	/**
	 * Runs one share choice: asks for credentials first when it needs them, otherwise fills the
	 * choice's intent with the story and starts it.
	 */
	private static void shareWith(Context context, ISupportShare share, BaseItem item)
	{
		// Without credentials only the setup runs; the story is not shared, and the user picks the
		// choice again afterwards.
		if (!share.credentialsSet())
		{
			// Setup needs an Activity; from any other context nothing happens.
			if (context instanceof Activity)
				share.configureCredentials((Activity) context);
			return;
		}

		Intent intent = share.getIntent(context);
		if (intent == null)
			return;

		String title = item.getTitle();
		// The short link: short_url_host, story id and folder id.
		String link = item.getStoryUrl();

		switch (share.getAction())
		{
			case ShareItem.EmailAction:
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + link + "\n\n"
						+ context.getString(R.string.share_this_story_email_tagline));
				break;
			case ShareItem.SMSAction:
				intent.putExtra("sms_body", title + " " + link + " "
						+ context.getString(R.string.share_this_story_sms_tagline));
				break;
			case ShareItem.SystemAction:
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, title + " " + link);
				break;
			default:
				// The share controllers (Twitter, Facebook, Delicious) read the link from
				// EXTRA_TEXT, the story title from EXTRA_TITLE and the message from EXTRA_SUBJECT.
				intent.putExtra(Intent.EXTRA_TEXT, link);
				intent.putExtra(Intent.EXTRA_TITLE, title);
				// The message starts as the title; Twitter counts it together with the link's
				// length.
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				Enclosure thumb = item.getThumbnail();
				// A plain string key, not an Intent constant; readers must use the same name.
				if (thumb != null)
					intent.putExtra("EXTRA_THUMB", thumb.getUrl());
				break;
		}

		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			// Tracked only after startActivity returned without throwing.
			EventLog.trackEvent("story_shared", item.getBookmarkId(), item.getId(), share.getLabel());
		}
		catch (ActivityNotFoundException e)
		{
			// No installed app handles the intent.
			Diagnostics.e(TAG, e);
			Toast.makeText(context, R.string.share_this_story_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the session's per-request data usage (Diagnostics level 6) by e-mail or any app the
	 * user picks.
	 */
	public static void SendUsage(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 favours e-mail apps; the chooser still lets the user pick.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Data Usage");
		intent.putExtra(Intent.EXTRA_TEXT, MppServerBase.getSessionUsageDetailed());
		Intent chooser = Intent.createChooser(intent, "Data Usage");
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
