package unnamed;

/**
 * Resource ids under a second holder name; the values are R's.
 */
public final class AppResourceIds2 {

	public static final class id {
		public static final int webview = com.zaldaro.R.id.webview;
	}

	public static final class string {
		public static final int empty_instagram_response = com.zaldaro.R.string.empty_instagram_response;
		public static final int instagram_auth = com.zaldaro.R.string.instagram_auth;
		public static final int invalid_instagram_meta = com.zaldaro.R.string.invalid_instagram_meta;
		public static final int invalid_instagram_response = com.zaldaro.R.string.invalid_instagram_response;
		public static final int signin_facebook = com.zaldaro.R.string.signin_facebook;
		public static final int social_account = com.zaldaro.R.string.social_account;
		public static final int wait = com.zaldaro.R.string.wait;
	}

	public static final class DrawableIds {
		public static final int btn_narration_play = com.zaldaro.R.drawable.btn_narration_play;
		public static final int btn_narration_stop = com.zaldaro.R.drawable.btn_narration_stop;
	}

	public static final class LayoutIds {
		public static final int dialog_social_account_list_item = com.zaldaro.R.layout.dialog_social_account_list_item;
		public static final int fragment_dialog_add_social_account = com.zaldaro.R.layout.fragment_dialog_add_social_account;
		public static final int fragment_dialog_preview_options = com.zaldaro.R.layout.fragment_dialog_preview_options;
		public static final int slide_edit_trim_video = com.zaldaro.R.layout.slide_edit_trim_video;
	}

	public static final class StringIds {
		public static final int choose_preview_options = com.zaldaro.R.string.choose_preview_options;
		public static final int local_slide_show = com.zaldaro.R.string.local_slide_show;
		public static final int network_error = com.zaldaro.R.string.network_error;
		public static final int play_play = com.zaldaro.R.string.play_play;
		public static final int play_stop = com.zaldaro.R.string.play_stop;
		public static final int processing = com.zaldaro.R.string.processing;
		public static final int trim_bar_title = com.zaldaro.R.string.trim_bar_title;
		public static final int video_mix = com.zaldaro.R.string.video_mix;
	}

	public static final class StyleIds {
		public static final int Theme_AppCompat_Light_Dialog = com.zaldaro.R.style.Theme_AppCompat_Light_Dialog;
	}

	public static final class ViewIds {
		public static final int accept_button = com.zaldaro.R.id.accept_button;
		public static final int bar_title = com.zaldaro.R.id.bar_title;
		public static final int cancel_button = com.zaldaro.R.id.cancel_button;
		public static final int cancel_text_view = com.zaldaro.R.id.cancel_text_view;
		public static final int header_text_view = com.zaldaro.R.id.header_text_view;
		public static final int list_view = com.zaldaro.R.id.list_view;
		public static final int local_slide_show = com.zaldaro.R.id.local_slide_show;
		public static final int mix = com.zaldaro.R.id.mix;
		public static final int name_text_view = com.zaldaro.R.id.name_text_view;
		public static final int radio_button = com.zaldaro.R.id.radio_button;
		public static final int slide = com.zaldaro.R.id.slide;
		public static final int timer = com.zaldaro.R.id.timer;
		public static final int trim_end = com.zaldaro.R.id.trim_end;
		public static final int trim_end_label = com.zaldaro.R.id.trim_end_label;
		public static final int trim_play = com.zaldaro.R.id.trim_play;
		public static final int trim_range_frame = com.zaldaro.R.id.trim_range_frame;
		public static final int trim_start = com.zaldaro.R.id.trim_start;
		public static final int trim_start_label = com.zaldaro.R.id.trim_start_label;
		public static final int trimming = com.zaldaro.R.id.trimming;
	}

	public static final class strings {
		public static final int requires_internet = com.zaldaro.R.string.requires_internet;
	}

}
