/*
 * Shows one slide's thumbnail together with an upload progress bar, a status icon and a "new"
 * label. set_slide stores the slide, its upload ticket and numbers derived from that ticket as
 * view tags, and updateIndicators and updateOverlay read those tags back. The picture comes from
 * ImageCache after a 200 ms delay, or from a StoryService request whose id is kept in
 * pendingRequest until ThumbnailCallback receives the result. A delayed post or a callback applies
 * its result only while the picture's tag_thumb still holds its URL, so a result for an earlier
 * slide is dropped. Detaching cancels any outstanding request and drops the listener.
 */
package com.zaldaro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.obdarix.util.image.ThumbSize;

import unnamed.AnalyticsHelper;
import unnamed.ClientRegistry;
import unnamed.ImageCache;
import unnamed.LifecycleClient;
import unnamed.SlideOverlay;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.TicketStore;

public class ThumbnailProgress extends FrameLayout implements LifecycleClient {

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the view; set_slide uses it for delayed cached-image display.
	 */
	Handler handler = new Handler();
	
	public ImageView picture;
	private ImageView statusIcon;
	private ImageView newLabel;
	
	private ProgressBar progressBar;
	private ProgressBar circularProgress;
	
	private SlideOverlay overlay;

	private long loadStartTime;

	boolean ready = false;
	/**
	 * Id returned by StoryService.getThumbnail, non-null only while a request is outstanding; the
	 * callback accepts a result only when its request_url equals this value.
	 */
	private String pendingRequest = null;

	// Re-applies the progress, status and label indicators from the view tags.
	final Runnable refreshIndicators = new Runnable() {
		@Override
		public void run() {
			updateIndicators();
		}
	};

	public interface Listener {
		void onImageLoaded(Drawable drawable, ImageView image);
		void onImageError(Exception e);
	}

	private Listener listener = null;
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public ThumbnailProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	public ThumbnailProgress(Context context) {
		this(context, null);
	}
	
	/**
	 * Read only by updateOverlay, so changing it has no visible effect until updateOverlay or
	 * set_slide runs again.
	 */
	private boolean enable_marks = true;

	public void set_enable_marks(boolean enable) {
		this.enable_marks = enable;
	}

	private void setupViews(Context context) {
		// In the layout editor, or when no StoryService exists, nothing is inflated and every
		// child view field stays null; updateIndicators and updateOverlay check for this,
		// set_slide does not.
		if (isInEditMode()) {
			return;
		}
		final StoryService storyService = StoryService.getInstance(getContext());
		if (storyService == null) {
			return;
		}
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
		View layout = li.inflate(R.layout.thumbnail, this, true);

		this.picture = (ImageView) layout.findViewById(R.id.picture);

		this.overlay = new SlideOverlay(layout);
		
		this.progressBar = (ProgressBar)layout.findViewById(R.id.progress);
		this.circularProgress = (ProgressBar) layout.findViewById(R.id.progress_circular);
		// The linear bar starts hidden; updateIndicators later makes it VISIBLE or GONE depending
		// on the tag_progress value.
		this.progressBar.setVisibility(View.INVISIBLE);

		this.statusIcon = (ImageView) layout.findViewById(R.id.status);
		this.newLabel = (ImageView) layout.findViewById(R.id.new_label);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pending request is cancelled before the listener is cleared, so no late result is
		// delivered to a listener once detached.
		cancelLoad();
		onDetach();
		listener = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Clearing pendingRequest after cancelling makes any result that arrives later fail the
	 * equality check in ThumbnailCallback.
	 */
	protected void cancelLoad() {
		if (pendingRequest != null) {
			StoryService storyService = StoryService.getInstance(getContext());
			storyService.cancel(pendingRequest);
			pendingRequest = null;
		}
	}

	Slide getSlide() {
		return ( Slide ) getTag(R.id.tag_slide);
	}

	/**
	 * Requires setupViews to have inflated the layout; client_registry is used only when
	 * add_to_registry is true.
	 */
	public void set_slide(Slide _slide,
						  final boolean add_to_registry, final ClientRegistry client_registry,
						  final ThumbSize size, boolean applyRoundCorner)
	{
		final Slide slide = _slide;

		final UploadTicket ticket = SlideUtils.getSlideTicket(slide);
		final UploadTicket audio = null != slide ? slide.audio : null;

		setTag(R.id.tag_ticket, ticket);
		setTag(R.id.tag_slide, slide);
		setTag(R.id.tag_progress, getProgress(ticket));
		setTag(R.id.tag_code, getCode(ticket));
		// 1 when either the image ticket or the audio ticket has status 1; for example an image
		// ticket with status 0 and an audio ticket with status 1 still gives 1.
		setTag(R.id.tag_local, Integer.valueOf(
				1 == getLocal(ticket) ||
				1 == getLocal(audio)? 
						1 :
						0));

		updateIndicators();

		// Cancelling and clearing tag_thumb before choosing the new image makes a still-queued
		// delayed post or callback for the previous slide see a URL mismatch and do nothing.
		cancelLoad();
		picture.setTag(R.id.tag_thumb, null);
		
		// A slide with no image, video or audio gets the empty placeholder and no spinner.
		if (null == slide || (null == slide.image && null == slide.video && null == slide.audio))
		{
			picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.empty));
			picture.setScaleType(ScaleType.CENTER_INSIDE);
			circularProgress.setVisibility(View.INVISIBLE);
		}
		else if (null == slide.image && null == slide.video && null != slide.audio) {
			picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.audio_slide));
			picture.setScaleType(ScaleType.CENTER_INSIDE);
			circularProgress.setVisibility(View.INVISIBLE);
		}
		else {
			final String thumb_url = SlideUtils.getThumbnailUrl(slide, size);
			picture.setTag(R.id.tag_thumb, thumb_url);

			final ImageCache cache = ImageCache.getInstance(getContext());
			// On a cache hit the placeholder is shown first and the cached drawable is swapped in
			// 200 ms later; the posted runnable re-checks tag_thumb because set_slide may have run
			// again in the meantime.
			final Drawable cachedDrawable_medium = cache.get(thumb_url);
			if (null != cachedDrawable_medium) {
				picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.empty));
				picture.setScaleType(ScaleType.CENTER_INSIDE);
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!thumb_url.equals(picture.getTag(R.id.tag_thumb))) {
							return;
						}
						ImageCache.setImageDrawableCounted(picture, cachedDrawable_medium);
						applyCenterCrop(cachedDrawable_medium);
						if (listener != null) {
							listener.onImageLoaded(cachedDrawable_medium, picture);
						}
						circularProgress.setVisibility(View.INVISIBLE);
					}
				}, 200);
			}
			else {
				// On a cache miss the spinner stays visible until ThumbnailCallback hides it.
				final ThumbnailCallback callback = new ThumbnailCallback(thumb_url, slide);

				picture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.empty));
				picture.setScaleType(ScaleType.CENTER_INSIDE);
				circularProgress.setVisibility(View.VISIBLE);

				cancelLoad();
				loadStartTime = System.currentTimeMillis();
				final StoryService storyService = StoryService.getInstance(getContext());
				pendingRequest = storyService.getThumbnail(this.getContext(), slide, thumb_url, size, applyRoundCorner, callback);
			}
		}

		updateOverlay();

		if (add_to_registry) {
			client_registry.attach(this);
		}
	}

	/**
	 * Moves the picture from the CENTER_INSIDE used for placeholders to CENTER_CROP once a real
	 * drawable is shown.
	 */
	private void applyCenterCrop(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w >= h) {
			picture.setScaleType(ScaleType.CENTER_CROP);
		}
		else {
			picture.setScaleType(ScaleType.CENTER_CROP);
		}
	}
	
	/**
	 * Does nothing when no slide tag is set or the layout was never inflated.
	 */
	public void updateOverlay() {
		final Slide slide = getSlide();
		if (null != slide && null != overlay) {
			// marks are hidden when disabled or on screens 320px wide or less
			overlay.setSlide(!this.enable_marks || 320 >= ImageCache.getScreenSize(getContext()).width ? null : slide);
		}
	}

	/**
	 * Returns the ticket's progress field, or 0 without a ticket; updateIndicators shows the
	 * status icon for any nonzero value.
	 */
	public Integer getCode(UploadTicket ticket) {
		return Integer.valueOf(null == ticket? 0 : ticket.progress);
	}

	/**
	 * Returns the ticket's status field, or 0 without a ticket; set_slide compares it to 1 when
	 * building tag_local.
	 */
	public Integer getLocal(UploadTicket ticket) {
		return Integer.valueOf(null == ticket? 0 : ticket.status);
	}

	@Override
	public synchronized void onAttach() {
	}

	@Override
	public synchronized void onDetach() {
	}

	/**
	 * Keeps the URL and slide from the time of the request, so the result is checked against that
	 * URL and the fallback icon is chosen for that slide.
	 */
	final class ThumbnailCallback 
		extends unnamed.Listener 
	{
		private final String url;
		private final Slide slide;

		private ThumbnailCallback(String url, Slide slide) {
			this.url = url;
			this.slide = slide;
		}

		@Override
		public void onImageLoaded(String request_url, Drawable thumbDrawable) {
			if (pendingRequest != null && pendingRequest.equals(request_url)) {
				// Clears pendingRequest before the UI work, so a duplicate delivery of the same
				// result is ignored.
				cancelLoad();
				final String thumb_url = url;
				final Object tag = picture.getTag(R.id.tag_thumb);
				// The picture now expects another URL, so the result is only logged and not shown.
				if (!thumb_url.equals(tag)) {
					AnalyticsHelper.logDebug("THUMB", "!thumb_url.equals(tag)");
				}
				else {
					try {
						if (null != thumbDrawable) {
							ImageCache.setImageDrawableCounted(picture, thumbDrawable);
							applyCenterCrop(thumbDrawable);
						}
						else {
							// A null drawable shows a missing-thumbnail icon: the video icon when
							// the slide has no image, otherwise the picture icon.
							picture.setImageDrawable(getContext().getResources().getDrawable(
									null == slide.image ? R.drawable.ic_missing_thumbnail_video : R.drawable.ic_missing_thumbnail_picture));
							picture.setScaleType(ScaleType.CENTER_INSIDE);
						}
						circularProgress.setVisibility(View.INVISIBLE);
						if (listener != null) {
							listener.onImageLoaded(thumbDrawable, ThumbnailProgress.this.picture);
						}
					}
					catch (Exception e) {
						AnalyticsHelper.logError("IMAGES", "callback exception.", e);
						if (listener != null) {
							listener.onImageError(e);
						}
					}
					finally {
						cancelLoad();
					}
				}
			}
		}
	}

	protected UploadTicket getTicket() {
		return (UploadTicket) getTag(R.id.tag_ticket);
	}

	/**
	 * Percentage of stored over total bytes, capped at 100, computed in long so 100 times a large
	 * size does not overflow; the divisor is at least 1. Example: 512 of 2048 gives 25; a total of
	 * 0 with 5 stored gives 500, capped to 100.
	 */
	public Integer getProgress(UploadTicket ticket) {
		return Integer.valueOf(null == ticket? 
				0 : (int) Math.min(100L, 100L * ticket.storedSize.longValue() / 
						Math.max(ticket.totalSize.longValue(), 1L)));
	}

	public void updateIndicators() {
		if (null != progressBar) {
			Integer progressNumber = (Integer) getTag(R.id.tag_progress);
			if (null == progressNumber) {
				progressNumber = Integer.valueOf(0);
			}
			// The bar shows only for values strictly between 0 and 100; 0 and 100 both hide it.
			if (0 < progressNumber && 100 > progressNumber) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progressNumber.intValue());
			}
			else {
				progressBar.setVisibility(View.GONE);
			}
		}

		if (null != statusIcon) {
			Integer codeNumber = (Integer) getTag(R.id.tag_code);
			if (null == codeNumber) {
				codeNumber = Integer.valueOf(0);
			}
			if (0 == codeNumber.intValue()) {
				statusIcon.setVisibility(View.GONE);
			}
			else {
				statusIcon.setVisibility(View.VISIBLE);
			}
		}

		if (null != newLabel) {
			Integer localNumber = (Integer) getTag(R.id.tag_local);
			Integer modifiedNumber = (Integer) getTag(R.id.tag_modified);
			// A missing tag_local counts as 1 and so shows the label; this class never sets
			// tag_modified, so unless it is set from outside it counts as 0.
			if (null == localNumber) {
				localNumber = Integer.valueOf(1);
			}
			if (null == modifiedNumber) {
				modifiedNumber = Integer.valueOf(0);
			}
			if (1 == localNumber.intValue() ||
			1 == modifiedNumber.intValue()) {
				newLabel.setVisibility(View.VISIBLE);
			}
			else {
				newLabel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Two tickets match only when both are non-null and have equal non-empty file names, after
	 * ensureHash has tried to fill in missing names; a null or empty name logs both ticket ids and
	 * gives false.
	 */
	boolean isSameImage(UploadTicket a, UploadTicket b) {
		if (a != null && b != null) {
			ensureHash(a);
			ensureHash(b);

			if (null == a.fileName || null == b.fileName ||
					0 == a.fileName.length() || 0 == b.fileName.length())
			{
				AnalyticsHelper.logInfo("ThumbnailProgress", "--- " + a.ticketId + " | " + b.ticketId);
				return false;
			}
			return a.fileName.equals(b.fileName);
		}
		return false;
	}

	/**
	 * Only a ticket without a fileName is looked up, and the path found is written into the ticket
	 * itself; the store is closed in finally even if the lookup throws.
	 */
	private void ensureHash(UploadTicket uploadTicket) {
		if (null != uploadTicket && null == uploadTicket.fileName) {
			TicketStore ticketStore = null;
			try {
				ticketStore = TicketStore.open(getContext());
				uploadTicket.fileName = ticketStore.findPathByTicket(uploadTicket);
			}
			finally {
				TicketStore.closeDatabase(ticketStore);
			}
		}
	}
}
