package com.zaldaro.api.lib.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.slideview.SlideView;
import com.zaldaro.api.lib.slideview.SlideViewImage;
import com.zaldaro.api.lib.slideview.SlideViewVideo;

import unnamed.AudioService;
import unnamed.ImageResult;
import unnamed.StoryService;

/**
 * Plays a story: its slides one after the other (SlideViewImage or SlideViewVideo), with the
 * story's soundtrack through AudioService. A tap broadcasts the player action "show controls", the
 * end of the last slide the action "stop", both with the host's player hash. Pausing stops the
 * current slide; playing again starts that slide over.
 */
public class SlideShowFragment extends Fragment {

	public static final String ACTION_PLAYER = "com.zaldaro.playeraction";
	public static final String EXTRA_HASH = "com.zaldaro.hash";
	public static final int PLAYER_SHOW_CONTROLS = 1;
	public static final int PLAYER_STOP = 2;

	private Story story;
	private String playerHash;
	private int index = 0;
	private boolean playing = false;
	private SlideView current;
	private FrameLayout slideFrame;
	private final Handler handler = new Handler();

	/**
	 * The same player serves the normal and the fullscreen place; the host moves its view.
	 */
	public void setStory(Story story, boolean fullscreen, String playerHash) {
		this.story = story;
		this.playerHash = playerHash;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_slideshow, container, false);
		slideFrame = (FrameLayout) view.findViewById(R.id.slide_frame);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPlayerAction(PLAYER_SHOW_CONTROLS);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		startPlayback();
	}

	@Override
	public void onPause() {
		pausePlayback();
		super.onPause();
	}

	public void startPlayback() {
		if (playing || story == null || story.slides == null || story.slides.isEmpty() || slideFrame == null) {
			return;
		}
		playing = true;
		if (story.backgroundAudio != null && story.backgroundAudio.ticket != null) {
			AudioService.getInstance().setVolume(AudioService.dbToVolume(story.backgroundAudio.volumeLevel));
			AudioService.getInstance().play(getActivity(), null, story.backgroundAudio.ticket, null, null, null, new AudioService.DownloadCallback() {
				@Override
				public void onProgress(int percent) {
				}

				@Override
				public void onFinished(boolean succeeded) {
				}
			}, null);
		}
		showSlide(index);
	}

	public void pausePlayback() {
		if (playing) {
			playing = false;
			releaseSlide();
			AudioService.getInstance().stop();
		}
	}

	private void showSlide(int position) {
		releaseSlide();
		Context context = getActivity();
		Slide slide = story.slides.get(position);
		final SlideView view = null != slide.video ? new SlideViewVideo(context) : new SlideViewImage(context);
		view.inflateLayout(context);
		view.setListener(new SlideView.SlideListener() {
			@Override
			public void onImageLoaded(String imagePath) {
			}

			@Override
			public void onReady() {
			}

			@Override
			public void onTimeout() {
				// Image slides time out on a Timer thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (playing && view == current) {
							nextSlide();
						}
					}
				});
			}
		});
		current = view;
		slideFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setSlide(slide, StoryService.getInstance(context).isOwnStory(story), new ImageResult());
		// Once laid out the slide is shown: -1, -1 play a video from its start to its end.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view == current) {
					view.onLayoutReady(-1, -1);
				}
			}
		});
	}

	private void nextSlide() {
		if (index + 1 < story.slides.size()) {
			showSlide(++index);
		} else {
			pausePlayback();
			index = 0;
			sendPlayerAction(PLAYER_STOP);
		}
	}

	private void releaseSlide() {
		if (current != null) {
			SlideView view = current;
			current = null;
			view.cancelAnimation();
			view.reset();
			view.releaseLocalThumb();
			slideFrame.removeView(view);
		}
	}

	private void sendPlayerAction(int action) {
		if (getActivity() != null) {
			getActivity().sendBroadcast(new Intent(ACTION_PLAYER)
					.setPackage(getActivity().getPackageName())
					.putExtra(ACTION_PLAYER, action)
					.putExtra(EXTRA_HASH, playerHash));
		}
	}

	/**
	 * The text a saved mix video is described with: the story's description, or its title when it
	 * has none.
	 */
	public static String getStoryDescription(Context context, Story story) {
		if (story.description != null && story.description.length() > 0) {
			return story.description;
		}
		return story.title;
	}
}
