/*
 * Shows a slide's large thumbnail in a retained dialog with narration, text, cover and delete
 * buttons, forwarding clicks to a SlideActionListener. thumbnailProgress is assigned only in
 * bindButtons, which must run before onViewCreated sizes it. The thumbnail takes the full screen
 * width and the height left after the measured header and footer, using the image's size in
 * LayoutCalculator once a drawable is known. A dismissing flag lets only explicit dismiss or
 * cancel reach the framework's onDismiss handling.
 */
package com.zaldaro.storyedit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.ui.ThumbnailProgress;

import org.obdarix.util.gui.LinearLayoutBindable;
import org.obdarix.util.image.ThumbSize;

import unnamed.AnalyticsHelper;
import unnamed.ClientRegistry;
import unnamed.Dimensions;
import unnamed.ImageCache;
import unnamed.LayoutCalculator;
import unnamed.SlideUtils;
import unnamed.StoryService;

public class SlideMenuDialogFragment extends DialogFragment implements ThumbnailProgress.Listener {
    public interface SlideActionListener {
        public void onNarrationClicked(Slide slide);
        public void onEditTextClicked(Slide slide);
        public void onCoverClicked(Slide slide);
        public void onDeleteClicked(Slide slide);
    }
    
    protected Slide slide;
    protected ThumbnailProgress thumbnailProgress;
    protected View coverButton;
    protected View deleteButton;
    protected SlideActionListener listener;
    private View narrationButton;
    private View editTextButton;
    private View header;
    private View footer;
    protected Story story;
    protected final ClientRegistry lifecycle = new ClientRegistry();
    private boolean dismissing = false;
    final LayoutCalculator layoutCalculator = new LayoutCalculator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment across configuration changes; dismiss turns this off before removing
        // it.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = view.findViewById(R.id.header);
        footer = view.findViewById(R.id.footer);
        String path = SlideUtils.getThumbnailUrl(slide, ThumbSize.LARGE);
        final ImageCache cache = ImageCache.getInstance(getActivity());
        ImageCache.RecyclingDrawable rd = cache.get(path);
        // A cached drawable supplies the image size at once. Otherwise the thumbnail is sized
        // without it and resized when ThumbnailProgress reports the loaded image.
        if(null != rd) {
            onImageLoaded(rd, null);
        }
        else {
            resizeThumbnail();
        }
        
    }

    @Override
    public void onImageLoaded(Drawable d, ImageView iv) {
        // The drawable's intrinsic size gives the calculator the aspect ratio it fits into the
        // space.
        layoutCalculator.setImageSize(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        resizeThumbnail();
    }

    private void resizeThumbnail() {
        final BaseActivity activity = (BaseActivity)getActivity();
        // Header and footer are measured with the exact screen width and unbounded height to get
        // their natural heights. On a 1920-pixel screen with a 150 header and a 200 footer, 1570
        // pixels remain.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(activity.getScreenWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        footer.measure(widthSpec, heightSpec);
        int width = activity.getScreenWidth();
        int height = activity.getScreenHeight() - (int)(header.getMeasuredHeight() + footer.getMeasuredHeight());
        Dimensions d = layoutCalculator.fit(thumbnailProgress, width, height);
        applyLayoutParams(d);
    }

    private void applyLayoutParams(Dimensions d) {
        // Centers the thumbnail, which assumes its parent is a FrameLayout.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(d.width, d.height);
        p.gravity = Gravity.CENTER;
        thumbnailProgress.setLayoutParams(p);
    }

    @Override
    public void onImageError(Exception e) {
    }

    protected void updateCoverVisibility() {
        // A null isCover counts as not cover, so the button is hidden only for a slide already
        // marked as cover.
        coverButton.setVisibility(null != slide.isCover && slide.isCover ? View.GONE : View.VISIBLE);
    }

    @Override
    public void dismiss() {
        FragmentTransaction transaction = null;
        try {
            // Set before super.dismiss so the onDismiss it triggers passes the guard below.
            dismissing = true;
            super.dismiss();
            setRetainInstance(false);
            transaction = getFragmentManager().beginTransaction();
            // Removes the fragment explicitly after turning off retention; an
            // IllegalStateException from the fragment manager is caught and printed.
            transaction.remove(this);
            transaction.commit();
        } catch(IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dialog dismissals not started by dismiss or cancel do not reach
        // DialogFragment.onDismiss.
        if(dismissing)
            super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch cancels, which must also let the following onDismiss through.
        dismissing = true;
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog =  super.onCreateDialog(savedInstanceState);
        Window w = dialog.getWindow();
        // requestFeature must be called before content is added, so it runs here while the dialog
        // is still empty.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    protected void bindButtons(LinearLayoutBindable parent) {
        narrationButton = parent.findViewById(R.id.narration_button);
        narrationButton.setOnClickListener(new View.OnClickListener() {
            // Each handler reads listener at click time, so a listener set after binding still
            // receives clicks, and a null listener ignores them.
            public void onClick(View v) {
                if(null != listener)
                    listener.onNarrationClicked(slide);
            }
        });
        editTextButton = parent.findViewById(R.id.edit_text_button);
        editTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(null != listener)
                    listener.onEditTextClicked(slide);
            }
        });
        thumbnailProgress = (ThumbnailProgress)parent.findViewById(R.id.thumbnail_progress);
        thumbnailProgress.setListener(this);
        AnalyticsHelper.logError("", "" + thumbnailProgress);
        thumbnailProgress.set_enable_marks(false);
        thumbnailProgress.set_slide(slide, parent.isNotMeasuring(), lifecycle, ThumbSize.LARGE, 
                StoryService.getInstance(getActivity()).isOwnStory(story));
        
        coverButton = parent.findViewById(R.id.cover_button);
        updateCoverVisibility();
        coverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(null != listener) {
                    listener.onCoverClicked(slide);
                    // Refreshes the cover button after the listener has handled the click, so it
                    // hides once the slide is marked as cover.
                    updateCoverVisibility();
                }
            }
        });
        deleteButton = parent.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(null != listener) {
                    listener.onDeleteClicked(slide);
                }
            }
        });
    }
    
    protected String resolveThumbnailPath(Slide slide) {
        // Prefers the local image file. Otherwise it maps the large thumbnail URL to its disk
        // cache path, and returns null when there is no slide, no image or no path.
        if(null == slide || null == slide.image) {
            return null;
        }
        
        String path = SlideUtils.getLocalImagePath(getActivity(), slide);
        
        if(null == path) {
            path = SlideUtils.getLargeThumbUrl(slide);
            
            if(null != path) {
                path = ImageCache.getInstance(getActivity()).getDiskCachePath(getActivity(), path);
            }
        }
        
        return null != path ? path : null;
    }    
}
