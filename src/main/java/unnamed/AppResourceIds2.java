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

	public static final class StringIds {
		public static final int network_error = com.zaldaro.R.string.network_error;
	}

	public static final class strings {
		public static final int requires_internet = com.zaldaro.R.string.requires_internet;
	}

}
