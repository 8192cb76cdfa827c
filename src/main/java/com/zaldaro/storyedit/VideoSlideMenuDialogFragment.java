/*
 * Builds the menu for a video slide. The play, trim and switch-sound buttons each pass the
 * fragment's slide to the listener, and the inflated view is then handed to the parent's
 * bindButtons. A click reaches the listener only when the listener is non-null and implements
 * VideoSlideMenuListener. With any other listener these three buttons do nothing.
 */
package com.zaldaro.storyedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;

import org.obdarix.util.gui.LinearLayoutBindable;

public class VideoSlideMenuDialogFragment extends SlideMenuDialogFragment {

    private View trimButton, switchSoundButton;
    private ImageView playButton;

    /**
     * Sets the inherited slide, listener and story fields directly on the new fragment instead of
     * through arguments.
     */
    public static VideoSlideMenuDialogFragment newInstance(Slide slide, Story story, VideoSlideMenuListener listener) {
        VideoSlideMenuDialogFragment fragment = new VideoSlideMenuDialogFragment();
        fragment.slide = slide;
        fragment.listener = listener;
        fragment.story = story;

        return fragment;
    }

    public interface VideoSlideMenuListener extends SlideActionListener {
        void onPlayClicked(Slide slide);
        void onTrimClicked(Slide slide);
        void onSwitchSoundClicked(Slide slide);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated against the container without attaching, so the root takes the
        // container's layout parameters while the fragment manager adds it. The layout's root must
        // be a LinearLayoutBindable or the cast fails.
        LinearLayoutBindable view = (LinearLayoutBindable) inflater.inflate(R.layout.fragment_dialog_video_slide_menu, container, false);

        playButton = (ImageView)view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener && listener instanceof VideoSlideMenuListener) {
                    ((VideoSlideMenuListener)listener).onPlayClicked(slide);
                }
            }
        });

        trimButton = view.findViewById(R.id.trim_button);
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener && listener instanceof VideoSlideMenuListener) {
                    ((VideoSlideMenuListener)listener).onTrimClicked(slide);
                }
            }
        });

        switchSoundButton = view.findViewById(R.id.switch_sound_button);
        switchSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener && listener instanceof VideoSlideMenuListener) {
                    ((VideoSlideMenuListener)listener).onSwitchSoundClicked(slide);
                }
            }
        });

        // Called after the three video click listeners are set.
        bindButtons(view);

        return view;
    }
}
