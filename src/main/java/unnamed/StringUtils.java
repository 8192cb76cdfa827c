/*
 * String helpers for random IDs, file extensions, URL encoding, email and phone checks,
 * relative-time text from Android string resources, and whitespace trimming. The shared state is
 * the ID counter and one Random instance.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.zaldaro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class StringUtils {
	static Integer uniqueCounter = Integer.valueOf(0);

	/**
	 * ("Upload", 3, "10") gives "Upload [3/10]".
	 */
	public static String formatProgress(String title, int progress, String extra) {
		return title + " [" + progress + "/" + extra + "]";
	}

	/**
	 * The class lock makes the counter's increment and read atomic, so the suffix differs per call
	 * even when the random part repeats. Length 4 might give "a9Xk_7".
	 */
	public static String generateUniqueId(int length) {
		synchronized (StringUtils.class) {
			uniqueCounter = Integer.valueOf(uniqueCounter.intValue() + 1);
			return randomString(length) + "_" + uniqueCounter;
		}
	}

	/**
	 * Digits occur twice in the table, so each digit is twice as likely to be picked as each
	 * letter.
	 */
	private static final char ALPHABET[] = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private static Random random = new Random();

	public static String randomString(int length) {
		if (length <= 0) {
			return "";
		}
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			buf[i] = ALPHABET[random.nextInt(ALPHABET.length)];
		}
		return new String(buf);
	}

	/**
	 * Returns the substring after the last '.'
	 * 
	 */
	public static String getFileExtension(String fileName) {
		String extension = null;
		// "clip.tar.gz" gives "gz", and "a." gives "".
		int index = fileName.lastIndexOf('.');
		if (-1 == index) {
			extension = "";
		} else {
			extension = fileName.substring(index + 1);
		}
		return extension;
	}

	public static String urlEncode(String str) {
		try {
			// Plus signs from URLEncoder become %20, and each encoded line feed gains a carriage
			// return: "a b\n" turns into "a%20b%0D%0A".
			return URLEncoder.encode(str, "utf-8").replaceAll("\\+", "%20")
					.replaceAll("\\%0A", "%0D%0A");
		} catch (UnsupportedEncodingException e) {
			/* should never happen */
			return str;
		}
	}

	public static boolean isEmail(CharSequence email) {
		return (email != null && Patterns.EMAIL_ADDRESS.matcher(email)
				.matches());
	}

	public static boolean isPhone(CharSequence phone) {
		return (phone != null && Patterns.PHONE.matcher(phone).matches());
	}

	public static String getTimeAgo(final Context ctx, Long timeDiff) {
		return getTimeAgo(ctx, timeDiff, true /* brief */);
	}

	public static String getTimeAgo(final Context ctx, Long timeDiff,
			boolean brief) {
		if (timeDiff == null) {
			return "";
		}
		// timeDiff is an epoch timestamp in milliseconds, not a span. A value in the future or
		// under a second old yields "".
		long seconds = (System.currentTimeMillis() - timeDiff) / 1000;

		if (0 >= seconds) {
			return "";
		}

		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		long weeks = days / 7;
		// Months are counted as 30 days and years as 365 days, both derived from whole days.
		long months = days / 30;
		long years = days / 365;

		long month = months % 12;
		long week = weeks;
		long day = days % 7;
		long hour = hours % 24;
		long minute = minutes % 60;

		// Brief mode returns the largest nonzero unit in the chain. For example, 90000 seconds
		// gives 25 hours and 1 day, so the single-day string is used. Otherwise the timestamp is
		// formatted as a time if it is today, else with a numeric date and year.
		return (brief) ? 1 == years ? ctx.getString(R.string.about_year_ago, years)
				: 1 < years ? ctx.getString(R.string.about_years_ago, years)
				: 1 == month ? ctx.getString(R.string.about_month_ago)
				: 1 < month ? ctx.getString(R.string.about_months_ago, month)
				: 1 == week ? ctx.getString(R.string.about_week_ago)
				: 1 < week ? ctx.getString(R.string.about_weeks_ago, week)
				: 1 == day ? ctx.getString(R.string.about_day_ago)
				: 1 < day ? ctx.getString(R.string.about_days_ago, day)
				: 1 == hour ? ctx.getString(R.string.about_hour_ago)
				: 1 < hour ? ctx.getString(R.string.about_hours_ago, hour)
				: 1 == minute ? ctx.getString(R.string.about_minute_ago)
				: 1 < minute ? ctx.getString(R.string.about_minutes_ago, minute)
				: 1 == seconds ? ctx.getString(R.string.about_second_ago)
				: ctx.getString(R.string.about_seconds_ago, seconds) :
		DateUtils.isToday(timeDiff) ? DateUtils.formatDateTime(ctx, timeDiff, DateUtils.FORMAT_SHOW_TIME) : DateUtils.formatDateTime(ctx, timeDiff, DateUtils.FORMAT_SHOW_TIME	| DateUtils.FORMAT_SHOW_YEAR	| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
	}

	public static String trimTrailingWhitespace(String source) {

		if (source == null)
			return "";

		String result = "";
		// Each line is trimmed at its end and blank lines are dropped entirely: "a  \n\n b \n"
		// gives "a\n b".
		String[] lines = source.split("\n");
		for (String line : lines) {
			String newLine = line.replaceAll("\\s+$", "");
			if (newLine.length() > 0) {
				result += newLine + "\n";
			}
		}
		// remove final '\n'
		if (result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
