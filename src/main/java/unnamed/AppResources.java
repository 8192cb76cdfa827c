package unnamed;

/**
 * Hands on the generated resource ids of com.zaldaro.R to the library classes.
 */
public final class AppResources {

	public static final class Anim {
		public static final int context_rail = com.zaldaro.R.anim.context_rail;
	}

	public static final class Array {
		public static final int fileEndingAudio = com.zaldaro.R.array.fileEndingAudio;
		public static final int fileEndingGeoPosition = com.zaldaro.R.array.fileEndingGeoPosition;
		public static final int fileEndingImage = com.zaldaro.R.array.fileEndingImage;
		public static final int fileEndingPackage = com.zaldaro.R.array.fileEndingPackage;
		public static final int fileEndingText = com.zaldaro.R.array.fileEndingText;
		public static final int fileEndingVideo = com.zaldaro.R.array.fileEndingVideo;
		public static final int fileEndingWebText = com.zaldaro.R.array.fileEndingWebText;
		public static final int file_options = com.zaldaro.R.array.file_options;
		public static final int layers_array = com.zaldaro.R.array.layers_array;
	}

	public static final class Dimen {
		public static final int context_rail_shadow_touch = com.zaldaro.R.dimen.context_rail_shadow_touch;
		public static final int context_rail_shadow_vert = com.zaldaro.R.dimen.context_rail_shadow_vert;
	}

	public static final class Drawable {
		public static final int archive = com.zaldaro.R.drawable.archive;
		public static final int audio = com.zaldaro.R.drawable.audio;
		public static final int directory = com.zaldaro.R.drawable.directory;
		public static final int geoposition = com.zaldaro.R.drawable.geoposition;
		public static final int image = com.zaldaro.R.drawable.image;
		public static final int satgreen = com.zaldaro.R.drawable.satgreen;
		public static final int satred = com.zaldaro.R.drawable.satred;
		public static final int satyellow = com.zaldaro.R.drawable.satyellow;
		public static final int text = com.zaldaro.R.drawable.text;
		public static final int unknown = com.zaldaro.R.drawable.unknown;
		public static final int updirectory = com.zaldaro.R.drawable.updirectory;
		public static final int video = com.zaldaro.R.drawable.video;
		public static final int webdoc = com.zaldaro.R.drawable.webdoc;
	}

	public static final class Id {
		public static final int arrow_down = com.zaldaro.R.id.arrow_down;
		public static final int arrow_up = com.zaldaro.R.id.arrow_up;
		public static final int context_rail = com.zaldaro.R.id.context_rail;
		public static final int expandable_body = com.zaldaro.R.id.expandable_body;
		public static final int expandable_holder = com.zaldaro.R.id.expandable_holder;
		public static final int expandable_switch = com.zaldaro.R.id.expandable_switch;
		public static final int grip_left = com.zaldaro.R.id.grip_left;
		public static final int grip_right = com.zaldaro.R.id.grip_right;
		public static final int layers_spinner = com.zaldaro.R.id.layers_spinner;
		public static final int list_item_entry_subtitle = com.zaldaro.R.id.list_item_entry_subtitle;
		public static final int list_item_entry_title = com.zaldaro.R.id.list_item_entry_title;
		public static final int list_item_section_text = com.zaldaro.R.id.list_item_section_text;
		public static final int map = com.zaldaro.R.id.map;
		public static final int matrix_text = com.zaldaro.R.id.matrix_text;
		public static final int scroll = com.zaldaro.R.id.scroll;
		public static final int signalview = com.zaldaro.R.id.signalview;
		public static final int skyview = com.zaldaro.R.id.skyview;
		public static final int tag_position = com.zaldaro.R.id.tag_position;
		public static final int tag_thumbnail_path = com.zaldaro.R.id.tag_thumbnail_path;
		public static final int text = com.zaldaro.R.id.text;
	}

	public static final class Layout {
		public static final int context_rail = com.zaldaro.R.layout.context_rail;
		public static final int context_rail_item = com.zaldaro.R.layout.context_rail_item;
		public static final int context_rail_item_large = com.zaldaro.R.layout.context_rail_item_large;
		public static final int edit_limited = com.zaldaro.R.layout.edit_limited;
		public static final int file_browser = com.zaldaro.R.layout.file_browser;
		public static final int list_item_entry = com.zaldaro.R.layout.list_item_entry;
		public static final int list_item_section = com.zaldaro.R.layout.list_item_section;
		public static final int mapview = com.zaldaro.R.layout.mapview;
		public static final int matrix = com.zaldaro.R.layout.matrix;
		public static final int satellitestatus = com.zaldaro.R.layout.satellitestatus;
	}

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
		public static final int hybrid = com.zaldaro.R.string.hybrid;
		public static final int map_not_ready = com.zaldaro.R.string.map_not_ready;
		public static final int normal = com.zaldaro.R.string.normal;
		public static final int satellite = com.zaldaro.R.string.satellite;
		public static final int terrain = com.zaldaro.R.string.terrain;
	}

	public static final class Style {
		public static final int ContextRail = com.zaldaro.R.style.ContextRail;
		public static final int ContextRailAboveAnimation = com.zaldaro.R.style.ContextRailAboveAnimation;
		public static final int ContextRailBelowAnimation = com.zaldaro.R.style.ContextRailBelowAnimation;
	}

	public static final class Styleable {
		public static final int[] FontFitTextView = com.zaldaro.R.styleable.FontFitTextView;
		public static final int FontFitTextView_android_gravity = com.zaldaro.R.styleable.FontFitTextView_android_gravity;
		public static final int FontFitTextView_android_text = com.zaldaro.R.styleable.FontFitTextView_android_text;
		public static final int FontFitTextView_android_textColor = com.zaldaro.R.styleable.FontFitTextView_android_textColor;
		public static final int FontFitTextView_android_textStyle = com.zaldaro.R.styleable.FontFitTextView_android_textStyle;
		public static final int[] ProportionalLayout_Aspect = com.zaldaro.R.styleable.ProportionalLayout_Aspect;
		public static final int ProportionalLayout_Aspect_aspect_h = com.zaldaro.R.styleable.ProportionalLayout_Aspect_aspect_h;
		public static final int ProportionalLayout_Aspect_aspect_w = com.zaldaro.R.styleable.ProportionalLayout_Aspect_aspect_w;
		public static final int[] ProportionalLayout_Layout = com.zaldaro.R.styleable.ProportionalLayout_Layout;
		public static final int ProportionalLayout_Layout_layout_h = com.zaldaro.R.styleable.ProportionalLayout_Layout_layout_h;
		public static final int ProportionalLayout_Layout_layout_w = com.zaldaro.R.styleable.ProportionalLayout_Layout_layout_w;
		public static final int ProportionalLayout_Layout_layout_x = com.zaldaro.R.styleable.ProportionalLayout_Layout_layout_x;
		public static final int ProportionalLayout_Layout_layout_y = com.zaldaro.R.styleable.ProportionalLayout_Layout_layout_y;
	}
}
