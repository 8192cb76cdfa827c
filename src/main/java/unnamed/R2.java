package unnamed;

/**
 * Resource ids under the holder name R2; the values are R's.
 */
public final class R2 {

	public static final class DrawableIds {
		public static final int audio_pause = com.zaldaro.R.drawable.audio_pause;
		public static final int audio_play = com.zaldaro.R.drawable.audio_play;
		public static final int btn_light = com.zaldaro.R.drawable.btn_light;
	}

	public static final class LayoutIds {
		public static final int audio_recording = com.zaldaro.R.layout.audio_recording;
		public static final int fragment_list_audio_collection = com.zaldaro.R.layout.fragment_list_audio_collection;
		public static final int slide_image = com.zaldaro.R.layout.slide_image;
		public static final int slide_video = com.zaldaro.R.layout.slide_video;
	}

	public static final class StringIds {
		public static final int audio_load_error = com.zaldaro.R.string.audio_load_error;
		public static final int browse_audio = com.zaldaro.R.string.browse_audio;
		public static final int custom_track = com.zaldaro.R.string.custom_track;
		public static final int image_load_error = com.zaldaro.R.string.image_load_error;
		public static final int select_audio_bg = com.zaldaro.R.string.select_audio_bg;
		public static final int unable_to_play_audio = com.zaldaro.R.string.unable_to_play_audio;
		public static final int video_load_error = com.zaldaro.R.string.video_load_error;
	}

	public static final class StyleIds {
		public static final int CustomSongButton = com.zaldaro.R.style.CustomSongButton;
		public static final int Genre = com.zaldaro.R.style.Genre;
		public static final int SelectedSong = com.zaldaro.R.style.SelectedSong;
		public static final int Song = com.zaldaro.R.style.Song;
	}

	public static final class ViewIds {
		public static final int frame_progress = com.zaldaro.R.id.frame_progress;
		public static final int genre = com.zaldaro.R.id.genre;
		public static final int on_off = com.zaldaro.R.id.on_off;
		public static final int percents = com.zaldaro.R.id.percents;
		public static final int picture = com.zaldaro.R.id.picture;
		public static final int play_button = com.zaldaro.R.id.play_button;
		public static final int progress = com.zaldaro.R.id.progress;
		public static final int song = com.zaldaro.R.id.song;
		public static final int tag_audio_bg_holder = com.zaldaro.R.id.tag_audio_bg_holder;
		public static final int text = com.zaldaro.R.id.text;
		public static final int video = com.zaldaro.R.id.video;
		public static final int volume = com.zaldaro.R.id.volume;
	}

	public static final class drawable {
		public static final int btn_narration = com.zaldaro.R.drawable.btn_narration;
		public static final int btn_narration_disabled = com.zaldaro.R.drawable.btn_narration_disabled;
		public static final int btn_narration_play = com.zaldaro.R.drawable.btn_narration_play;
		public static final int btn_narration_stop = com.zaldaro.R.drawable.btn_narration_stop;
	}

	public static final class id {
		public static final int accept_button = com.zaldaro.R.id.accept_button;
		public static final int audio_play = com.zaldaro.R.id.audio_play;
		public static final int audio_record = com.zaldaro.R.id.audio_record;
		public static final int bar_title = com.zaldaro.R.id.bar_title;
		public static final int cancel_button = com.zaldaro.R.id.cancel_button;
		public static final int content_holder = com.zaldaro.R.id.content_holder;
		public static final int narration_remove = com.zaldaro.R.id.narration_remove;
		public static final int record_message_text_view = com.zaldaro.R.id.record_message_text_view;
		public static final int remove_audio = com.zaldaro.R.id.remove_audio;
		public static final int timer = com.zaldaro.R.id.timer;
	}

	public static final class layout {
		public static final int slide_edit_narration = com.zaldaro.R.layout.slide_edit_narration;
	}

	public static final class string {
		public static final int mute = com.zaldaro.R.string.mute;
		public static final int narration_bar_title = com.zaldaro.R.string.narration_bar_title;
		public static final int play_play = com.zaldaro.R.string.play_play;
		public static final int play_stop = com.zaldaro.R.string.play_stop;
		public static final int record_record = com.zaldaro.R.string.record_record;
		public static final int record_stop = com.zaldaro.R.string.record_stop;
		public static final int unmute = com.zaldaro.R.string.unmute;
	}
}
