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

}
