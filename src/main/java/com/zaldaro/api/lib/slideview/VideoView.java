package com.zaldaro.api.lib.slideview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * The video of a SlideViewVideo: the platform VideoView, with a volume (applied to its player once
 * prepared) and playback that starts from wherever the slide seeks to.
 */
public class VideoView extends android.widget.VideoView {

	private MediaPlayer player;
	private float volume = 1.0f;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				player = mp;
				applyVolume();
				if (listener != null) {
					listener.onPrepared(mp);
				}
			}
		});
	}

	public void set_volume(float volume) {
		this.volume = volume;
		applyVolume();
	}

	private void applyVolume() {
		if (player != null) {
			try {
				player.setVolume(volume, volume);
			} catch (IllegalStateException e) {
				player = null;
			}
		}
	}

	public int get_position() {
		return getCurrentPosition();
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		start();
	}

	@Override
	public void stopPlayback() {
		player = null;
		super.stopPlayback();
	}
}
