/*
 * Supplies one row per slide of a story to a ListViewBindable. Each row view keeps a
 * SlideViewHolder in its tag, which getView reuses and binds to the slide. Binding sets up the
 * thumbnail, shows a play button for video slides that opens an external player, and sizes the
 * thumbnail to its image. The holder also listens for image loads, so the row is sized again when
 * the real picture arrives, bounded by the list's measured size.
 */
package com.zaldaro.unfold;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.ui.ThumbnailProgress;

import java.net.URLConnection;
import java.util.List;

import org.obdarix.util.image.ThumbSize;

import unnamed.AnalyticsHelper;
import unnamed.ClientRegistry;
import unnamed.Dimensions;
import unnamed.JsonMapper;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.ViewSizer;

public class UnfoldAdapter extends BaseAdapter {

	private Context context;
	private Story story;
	private final ListViewBindable listView;
	/**
	 * Passed to every thumbnail in bind.
	 */
	private final ClientRegistry loader;


	public UnfoldAdapter(Context context, Story story, ListViewBindable listView, final ClientRegistry loader) {
		super();
		this.context = context;
		this.story = story;
		this.listView = listView;
		this.loader = loader;
	}

	public int getCount() {
		// UnfoldActivity leaves the story null when it is not in the cache: no rows then.
		return null == story ? 0 : story.slides.size();
	}

	public Object getItem(int index) {
		// Assumes a non-null story; with a null story getCount is 0, so no index is valid.
		return story.slides.get(index);
	}

	public long getItemId(int index) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int i, View view, ViewGroup viewGroup) {
		SlideViewHolder holder;
		// A null view means there is no recycled row, so one is inflated with a new holder in its
		// tag; otherwise the holder set here earlier is reused.
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			view = mInflater.inflate(R.layout.unfold_list_item, null);

			holder = new SlideViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (SlideViewHolder) view.getTag();
		}

		final Slide slide = (Slide) getItem(i);
		holder.bind(slide);

		return view;
	}

	/**
	 * True when at least one activity matches the intent with the default category. It is checked
	 * before startActivity so that a device with no video player shows a toast instead of throwing
	 * ActivityNotFoundException.
	 */
	private boolean canHandleIntent(Intent testIntent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
			testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	class SlideViewHolder implements ThumbnailProgress.Listener {
		private ThumbnailProgress progress;
		private ImageView playButton;

		private SlideViewHolder(View view) {
			progress = (ThumbnailProgress) view.findViewById(R.id.thumbnail_progress);
			playButton = (ImageView) view.findViewById(R.id.play_button);
		}

		void bind(final Slide slide) {
			progress.set_enable_marks(false);
			progress.setListener(this);

			// isNotMeasuring tells the thumbnail whether the list is inside onMeasure at bind
			// time. The last argument is StoryService's isOwnStory result for this story.
			progress.set_slide(slide, listView.isNotMeasuring(), loader, ThumbSize.LARGE, StoryService.getInstance(context).isOwnStory(story));

			// A recycled row keeps its old click listener, so hiding the button for a slide
			// without video keeps that stale listener from being tapped.
			playButton.setVisibility(slide.video == null? View.GONE : View.VISIBLE);
			if (slide.video != null) {
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						AnalyticsHelper.logInfo("ParseSlide", JsonMapper.toJson(slide));
						String videoPath = SlideUtils.getVideoPath(context, slide);
						AnalyticsHelper.logInfo("URL", videoPath);
						// The MIME type is guessed from the path's extension and may be null. It
						// is set together with the URI so the system can choose a matching player.
						String guess = URLConnection.guessContentTypeFromName(videoPath);
						intent.setDataAndType(Uri.parse(videoPath), guess);
						if (canHandleIntent(intent)) {
							context.startActivity(intent);
						} else {
							Toast.makeText(context, context.getString(R.string.no_matching_video_players), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// Sizes the row to whatever drawable the thumbnail shows right after set_slide;
			// onImageLoaded repeats this when the loaded image arrives.
			Drawable drawable = progress.picture.getDrawable();
			resizeToDrawable(drawable);
		}

		@Override
		public void onImageLoaded(Drawable image, ImageView imageView) {
			resizeToDrawable(image);
		}

		@Override
		public void onImageError(Exception exception) {
			//no-op
		}

		private void resizeToDrawable(Drawable image) {
			final int w = image.getIntrinsicWidth();
			final int h = image.getIntrinsicHeight();
			ViewSizer sizer = new ViewSizer();

			Resources res = context.getResources();

			// The target size is the image's intrinsic size less twice a margin on each axis. For
			// example, an 800x600 image with both margins at 16 px gives 768x568.
			int max_w = w - 2 * res.getDimensionPixelSize(R.dimen.unfold_vertical_margin);
			int max_h = h - 2 * res.getDimensionPixelSize(R.dimen.unfold_horizontal_margin);
			sizer.setSize(max_w, max_h);
			// The list's measured width and height are the bounds for the fit, and the result goes
			// straight into the thumbnail's layout params.
			Dimensions d = sizer.fit(progress, listView.getMeasuredWidth(), listView.getMeasuredHeight());
			progress.getLayoutParams().width = d.width;
			progress.getLayoutParams().height = d.height;
			AnalyticsHelper.logInfo("UNFOLD", "size: " + d.width + " x " + d.height);

			// Changing layout params alone does not start a layout pass, so one is requested here.
			progress.requestLayout();
		}
	}

}
