package unnamed;

public final class AppResourceIds {

	public static final class DrawableIds {
		public static final int audio_slide = com.zaldaro.R.drawable.audio_slide;
		public static final int ic_missing_thumbnail_picture = com.zaldaro.R.drawable.ic_missing_thumbnail_picture;
		public static final int ic_missing_thumbnail_video = com.zaldaro.R.drawable.ic_missing_thumbnail_video;
	}

	public static final class Ids {
		public static final int dynamic_grid_wobble_tag;
		static {
			// Assigned in a static block, so the value is read when Ids is initialized rather than
			// inlined at compile time.
			dynamic_grid_wobble_tag = com.mobileapptracker.extrastest.R.id.dynamic_grid_wobble_tag;
		}
	}

	public static final class LayoutIds {
		public static final int dialog_social_account_list_item = com.zaldaro.R.layout.dialog_social_account_list_item;
		public static final int fragment_dialog_add_social_account = com.zaldaro.R.layout.fragment_dialog_add_social_account;
	}

	public static final class StringIds {
		public static final int add_social_account = com.zaldaro.R.string.add_social_account;
		public static final int close = com.zaldaro.R.string.close;
		public static final int email = com.zaldaro.R.string.email;
		public static final int facebook = com.zaldaro.R.string.facebook;
		public static final int invite_failed = com.zaldaro.R.string.invite_failed;
		public static final int invite_friends_with = com.zaldaro.R.string.invite_friends_with;
		public static final int sms = com.zaldaro.R.string.sms;
		public static final int tumblr = com.zaldaro.R.string.tumblr;
		public static final int twitter = com.zaldaro.R.string.twitter;
		public static final int unable_to_add_social_account = com.zaldaro.R.string.unable_to_add_social_account;
		public static final int vkontakte = com.zaldaro.R.string.vkontakte;
	}

	public static final class StyleIds {
		public static final int Theme_AppCompat_Light_NoActionBar = com.zaldaro.R.style.Theme_AppCompat_Light_NoActionBar;
	}

	public static final class ViewIds {
		public static final int cancel_text_view = com.zaldaro.R.id.cancel_text_view;
		public static final int header_text_view = com.zaldaro.R.id.header_text_view;
		public static final int list_view = com.zaldaro.R.id.list_view;
		public static final int name_text_view = com.zaldaro.R.id.name_text_view;
		public static final int social = com.zaldaro.R.id.social;
		public static final int webview = com.zaldaro.R.id.webview;
	}

}
