/*
 * Shows or hides four mark views over a slide thumbnail from one slide's fields. The views are
 * looked up once in the constructor, and each setSlide call sets all four, so a reused layout
 * never keeps marks from an earlier slide.
 */
package unnamed;

import android.view.View;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;

/**
 * The marks drawn over a slide thumbnail: text, narration, video and cover. A null slide hides
 * them all.
 */
public class SlideOverlay {

    private final View text;
    private final View audio;
    private final View video;
    private final View cover;

    public SlideOverlay(View layout) {
        text = layout.findViewById(R.id.mark_text);
        audio = layout.findViewById(R.id.mark_audio);
        video = layout.findViewById(R.id.mark_video);
        cover = layout.findViewById(R.id.mark_cover);
    }

    public void setSlide(Slide slide) {
        // Text needs a non-empty string, not just a non-null one; cover needs isCover to be true,
        // not merely set.
        show(text, null != slide && null != slide.text && 0 < slide.text.length());
        show(audio, null != slide && null != slide.audio);
        show(video, null != slide && null != slide.video);
        show(cover, null != slide && null != slide.isCover && slide.isCover);
    }

    /**
     * A layout without one of the mark ids gives a null view, which is skipped rather than
     * failing.
     */
    private static void show(View view, boolean visible) {
        if (null != view) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
