package unnamed;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches formats per pattern, time zone and locale, and style-derived patterns per style pair and
 * locale. Subclasses build the actual format in createFormat.
 */
public abstract class FormatCache<F extends Format> {

	static final int NO_STYLE = -1;

	private final ConcurrentMap<CacheKey, F> formatCache = new ConcurrentHashMap<CacheKey, F>(7);
	private final ConcurrentMap<CacheKey, String> patternCache = new ConcurrentHashMap<CacheKey, String>(
			7);

	/**
	 * Gets a format using the short date and time styles.
	 *
	 * @return the standard format
	 */
	public F getDefaultFormat() {
		return getStyledFormat(DateFormat.SHORT, DateFormat.SHORT, TimeZone.getDefault(),
				Locale.getDefault());
	}

	/**
	 * Gets a format using the specified format pattern.
	 *
	 * @param pattern
	 *            the pattern
	 * @param timeZone
	 *            the time zone, null means use current TimeZone
	 * @param locale
	 *            the locale, null means use current Locale
	 * @return the format using the specified format pattern
	 */
	public F getFormat(String pattern, TimeZone timeZone, Locale locale) {
		if (pattern == null) {
			throw new NullPointerException("pattern must not be null");
		}
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}

		CacheKey key = new CacheKey(pattern, timeZone, locale);
		Format format = formatCache.get(key);
		if (format == null) {
			F newFormat = createFormat(pattern, timeZone, locale);
			// Two threads may both build a format for one key; putIfAbsent keeps the first stored,
			// so createFormat can run more than once per key, but every caller gets the same
			// instance.
			format = formatCache.putIfAbsent(key, newFormat);
			if (format == null) {
				format = newFormat;
			}
		}

		// Only values of type F are ever put in formatCache, so this cast matches what was stored.
		return (F) format;
	}

	/**
	 * Gets the standard format.
	 *
	 * @param dateStyle
	 *            the date style, null means time only
	 * @param timeStyle
	 *            the time style, null means date only
	 * @param timeZone
	 *            the time zone
	 * @param locale
	 *            the locale
	 * @return the standard format
	 */
	public F getStyledFormat(Integer dateStyle, Integer timeStyle, TimeZone timeZone,
			Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// The time zone is left out of this key because the pattern does not depend on it; the
		// zone is applied in getFormat.
		CacheKey key = new CacheKey(dateStyle, timeStyle, locale);
		String pattern = patternCache.get(key);
		if (pattern == null) {
			try {
				SimpleDateFormat formatter;
				// At least one style must be non-null; null passed to these int parameters fails
				// on unboxing.
				if (dateStyle == null) {
					formatter = (SimpleDateFormat) DateFormat.getTimeInstance(timeStyle, locale);
				} else if (timeStyle == null) {
					formatter = (SimpleDateFormat) DateFormat.getDateInstance(dateStyle, locale);
				} else {
					formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle,
							timeStyle, locale);
				}
				pattern = formatter.toPattern();
				String previous = patternCache.putIfAbsent(key, pattern);
				if (previous != null) {
					pattern = previous;
				}
			} catch (ClassCastException ex) {
				throw new IllegalArgumentException("No date time pattern for locale: " + locale);
			}
		}
		return getFormat(pattern, timeZone, locale);
	}

	// -----------------------------------------------------------------------
	/**
	 * Create a format instance using the specified pattern, time zone and locale.
	 *
	 * @param pattern
	 *            the pattern, not null
	 * @param timeZone
	 *            the time zone, not null
	 * @param locale
	 *            the locale, not null
	 * @return the created format instance
	 */
	public abstract F createFormat(String pattern, TimeZone timeZone, Locale locale);

	/**
	 * Map key made of several values.
	 */
	static class CacheKey {
		private int hash;
		private final Object[] values;

		/**
		 * Constructor.
		 *
		 * @param values
		 *            the values to use to generate the hash code, not null
		 */
		public CacheKey(Object... values) {
			// The array is stored as given; changing it after the key is in a map would break
			// lookups.
			this.values = values;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			return Arrays.equals(this.values, other.values);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Zero means "not computed yet"; keys that really hash to 0 just recompute the same
			// value each time.
			if (hash == 0) {
				int result = 0;
				for (Object value : values) {
					if (value != null) {
						// For values (a, b, c) this gives 7*(7*a+b)+c. Null values add nothing
						// here but still count in equals.
						result = 7 * result + value.hashCode();
					}
				}
				hash = result;
			}
			return hash;
		}
	}

}
