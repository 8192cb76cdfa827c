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

	public static final class LayoutIds {
		public static final int dialog_social_account_list_item = com.zaldaro.R.layout.dialog_social_account_list_item;
		public static final int fragment_dialog_add_social_account = com.zaldaro.R.layout.fragment_dialog_add_social_account;
		public static final int fragment_dialog_preview_options = com.zaldaro.R.layout.fragment_dialog_preview_options;
	}

	public static final class StringIds {
		public static final int choose_preview_options = com.zaldaro.R.string.choose_preview_options;
		public static final int local_slide_show = com.zaldaro.R.string.local_slide_show;
		public static final int network_error = com.zaldaro.R.string.network_error;
		public static final int video_mix = com.zaldaro.R.string.video_mix;
	}

	public static final class StyleIds {
		public static final int Theme_AppCompat_Light_Dialog = com.zaldaro.R.style.Theme_AppCompat_Light_Dialog;
	}

	public static final class ViewIds {
		public static final int cancel_text_view = com.zaldaro.R.id.cancel_text_view;
		public static final int header_text_view = com.zaldaro.R.id.header_text_view;
		public static final int list_view = com.zaldaro.R.id.list_view;
		public static final int local_slide_show = com.zaldaro.R.id.local_slide_show;
		public static final int mix = com.zaldaro.R.id.mix;
		public static final int name_text_view = com.zaldaro.R.id.name_text_view;
		public static final int radio_button = com.zaldaro.R.id.radio_button;
	}

	public static final class strings {
		public static final int requires_internet = com.zaldaro.R.string.requires_internet;
	}

}
