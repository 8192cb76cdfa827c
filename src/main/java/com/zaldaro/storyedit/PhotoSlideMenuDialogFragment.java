/*
 * A slide menu dialog for photo slides that adds crop, rotate and filter actions to the base
 * SlideMenuDialogFragment. Each button forwards the slide to the listener when it implements the
 * narrower SlideActionListener declared here. The crop button is shown only while
 * resolveThumbnailPath finds a path, and this is checked again whenever the thumbnail loads or
 * fails. After a rotate, resizeThumbnail reloads the thumbnail at large size.
 */
package com.zaldaro.storyedit;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;

import org.obdarix.util.gui.LinearLayoutBindable;
import org.obdarix.util.image.ThumbSize;

import unnamed.StoryService;

public class PhotoSlideMenuDialogFragment extends SlideMenuDialogFragment {
	
	private View cropButton;
	private View rotateButton;
	private View filterButton;
	private TextView slideText;
	
    /**
     * Stores slide, listener and story in the inherited fields before the dialog is shown.
     */
    public static PhotoSlideMenuDialogFragment  newInstance(Slide slide, Story story, SlideActionListener listener) {
    	PhotoSlideMenuDialogFragment f = new PhotoSlideMenuDialogFragment();
    	f.slide = slide;
    	f.listener = listener;
    	f.story = story;
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	LinearLayoutBindable view = (LinearLayoutBindable) inflater
    			.inflate(R.layout.fragment_dialog_photo_slide_menu, container, false);
    	
    	cropButton = view.findViewById(R.id.crop_button);
    	cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only listeners of this class's SlideActionListener receive the call; a listener
				// of the base type alone gets nothing.
				if (listener != null && listener instanceof SlideActionListener) {
					((SlideActionListener)listener).onCrop(slide);
				}
			}
		});
    	// Sets the initial visibility; onImageLoaded and onImageError run the check again.
    	updateCropButton();
        
    	rotateButton = view.findViewById(R.id.rotate_button);
    	rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && listener instanceof SlideActionListener) {
					((SlideActionListener)listener).onRotate(slide);
                	// Reloads the thumbnail after the listener has rotated the slide, so the
                	// dialog shows the new orientation.
                	resizeThumbnail();
				}
			}
		});
    	
    	filterButton = view.findViewById(R.id.filter_button);
    	filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && listener instanceof SlideActionListener) {
					((SlideActionListener)listener).onFilter(slide);
				}
			}
		});
    	
    	slideText = (TextView) view.findViewById(R.id.slide_text);
    	slideText.setText(slide.text);
    	bindButtons(view);
        return view;
    }
    
    public interface SlideActionListener extends SlideMenuDialogFragment.SlideActionListener {
    	 public void onCrop(Slide slide);
         public void onRotate(Slide slide);
        public void onFilter(Slide slide);
    }
    
    /**
     * Needs the view to exist, since it reads the bindable layout from getView; passes whether
     * that layout is still measuring and whether StoryService reports the story as the user's own.
     */
    public void resizeThumbnail() {
    	slideText.setText(slide.text);
    	LinearLayoutBindable view =  ((LinearLayoutBindable)getView().findViewById(R.id.bindable_linear_layout));
    	thumbnailProgress.set_slide(slide,view.isNotMeasuring(), lifecycle, ThumbSize.LARGE, StoryService.getInstance(getActivity()).isOwnStory(story));
    }
    
  
    @Override
    public void onImageLoaded(final Drawable drawable, ImageView container) {
    	super.onImageLoaded(drawable, container);
    	// A finished load may change what resolveThumbnailPath returns, so crop visibility is
    	// re-checked.
    	updateCropButton();
    }
    
    @Override
    public void onImageError(final Exception ex) {
    	super.onImageError(ex);
    	updateCropButton();
    }
    
    public void updateCropButton() {
    	if (resolveThumbnailPath(slide) == null) {
    		// With no resolvable path there is nothing to crop, so the button is hidden.
    		cropButton.setVisibility(View.GONE);
    	} else {
    		cropButton.setVisibility(View.VISIBLE);
    	}
    }

}
