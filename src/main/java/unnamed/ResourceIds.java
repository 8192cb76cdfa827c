package unnamed;

/**
 * Resource ids the upload jobs screen reads, handed on from the generated R.
 */
public final class ResourceIds {

	public static final class Color {
		public static final int light_gray = com.zaldaro.R.color.light_gray;
		public static final int transparent = com.zaldaro.R.color.transparent;
	}

	public static final class Layout {
		public static final int activity_jobs_view = com.zaldaro.R.layout.activity_jobs_view;
		public static final int item_ticket = com.zaldaro.R.layout.item_ticket;
	}

	public static final class StringIds {
		public static final int audio_slide_ticket_description0 = com.zaldaro.R.string.audio_slide_ticket_description0;
		public static final int close = com.zaldaro.R.string.close;
		public static final int completed = com.zaldaro.R.string.completed;
		public static final int hide = com.zaldaro.R.string.hide;
		public static final int image_slide_ticket_description0 = com.zaldaro.R.string.image_slide_ticket_description0;
		public static final int queue_empty = com.zaldaro.R.string.queue_empty;
		public static final int system_working = com.zaldaro.R.string.system_working;
		public static final int transcoding = com.zaldaro.R.string.transcoding;
		public static final int upload_done = com.zaldaro.R.string.upload_done;
		public static final int upload_items = com.zaldaro.R.string.upload_items;
		public static final int uploading = com.zaldaro.R.string.uploading;
		public static final int video_slide_ticket_description0 = com.zaldaro.R.string.video_slide_ticket_description0;
	}

	public static final class ViewIds {
		public static final int header = com.zaldaro.R.id.header;
		public static final int progress = com.zaldaro.R.id.progress;
		public static final int state = com.zaldaro.R.id.state;
		public static final int text = com.zaldaro.R.id.text;
	}

}
