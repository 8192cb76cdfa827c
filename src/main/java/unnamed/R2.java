package unnamed;

/**
 * Resource ids under the holder name R2; the values are R's.
 */
public final class R2 {

	public static final class LayoutIds {
		public static final int slide_image = com.zaldaro.R.layout.slide_image;
		public static final int slide_video = com.zaldaro.R.layout.slide_video;
	}

	public static final class StringIds {
		public static final int audio_load_error = com.zaldaro.R.string.audio_load_error;
		public static final int image_load_error = com.zaldaro.R.string.image_load_error;
		public static final int video_load_error = com.zaldaro.R.string.video_load_error;
	}

	public static final class ViewIds {
		public static final int picture = com.zaldaro.R.id.picture;
		public static final int text = com.zaldaro.R.id.text;
		public static final int video = com.zaldaro.R.id.video;
	}
}
