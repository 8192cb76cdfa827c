package unnamed;

/**
 * Resource ids the util classes read; the values are R's.
 */
public final class AppResources {

	public static final class Strings {
		public static final int about_day_ago = com.zaldaro.R.string.about_day_ago;
		public static final int about_days_ago = com.zaldaro.R.string.about_days_ago;
		public static final int about_hour_ago = com.zaldaro.R.string.about_hour_ago;
		public static final int about_hours_ago = com.zaldaro.R.string.about_hours_ago;
		public static final int about_minute_ago = com.zaldaro.R.string.about_minute_ago;
		public static final int about_minutes_ago = com.zaldaro.R.string.about_minutes_ago;
		public static final int about_month_ago = com.zaldaro.R.string.about_month_ago;
		public static final int about_months_ago = com.zaldaro.R.string.about_months_ago;
		public static final int about_second_ago = com.zaldaro.R.string.about_second_ago;
		public static final int about_seconds_ago = com.zaldaro.R.string.about_seconds_ago;
		public static final int about_week_ago = com.zaldaro.R.string.about_week_ago;
		public static final int about_weeks_ago = com.zaldaro.R.string.about_weeks_ago;
		public static final int about_year_ago = com.zaldaro.R.string.about_year_ago;
		public static final int about_years_ago = com.zaldaro.R.string.about_years_ago;
	}

}
