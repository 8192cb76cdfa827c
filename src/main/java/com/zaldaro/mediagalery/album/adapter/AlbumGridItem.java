/*
 * Grid cell showing an album's name, item count and cover. Covers are cached in ImageCache under
 * the data path of the album's first content. A cache hit is shown at once; otherwise
 * CoverLoadTask builds the thumbnail off the main thread, caches it, and shows it only if the cell
 * still shows that album. Rebinding or detaching the cell cancels an unfinished load.
 */
package com.zaldaro.mediagalery.album.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.mediagalery.utils.SquareImageView;

import unnamed.Album;
import unnamed.ImageCache;

public class AlbumGridItem extends FrameLayout {

	private SquareImageView coverImage;
	private TextView nameText;
	private TextView countText;
	private ProgressBar progressBar;
	private CoverLoadTask loadTask;
	private Album album;

	public AlbumGridItem(Context context) {
		super(context);
	}

	public AlbumGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The child views are looked up only after inflation, so setAlbum must not run before
		// this.
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		nameText = (TextView) findViewById(R.id.album_name_text_view);
		countText = (TextView) findViewById(R.id.count_text_view);
		coverImage = (SquareImageView) findViewById(R.id.album_cover_image_view);
	}

	public void setAlbum(Album album) {
		if (loadTask != null)
			loadTask.cancel(true);

		// Clearing the old cover keeps a recycled cell from showing the previous album's picture
		// while the new one loads.
		coverImage.setImageBitmap(null);
		this.album = album;
		nameText.setText(album.getName());
		countText.setText(String.valueOf(album.getContentCount()));

		ImageCache.RecyclingDrawable coverDrawable = ImageCache.getInstance(
				getContext()).get(this.album.getFirstContent().getData());

		if (coverDrawable != null) {
			ImageCache.setImageDrawableCounted(coverImage, coverDrawable);
			progressBar.setVisibility(GONE);
		} else {
			if (loadTask != null)
				loadTask.cancel(true);

			loadTask = new CoverLoadTask(this.album.getBucketId());
			loadTask.execute();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (loadTask != null)
			loadTask.cancel(true);
	}

	class CoverLoadTask extends AsyncTask<Void, Void, ImageCache.RecyclingDrawable> {

		String albumId;
		/**
		 * Captured when the task is built, so the background work uses the album being bound even
		 * if the cell is rebound before the task runs.
		 */
		private final Album coverAlbum = album;

		CoverLoadTask(String albumId) {
			this.albumId = albumId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(VISIBLE);
		}

		@Override
		protected ImageCache.RecyclingDrawable doInBackground(Void... params) {
			// Runs on a worker thread; the drawable is cached even when the result is never
			// displayed.
			Bitmap bitmap = coverAlbum.getThumbnail(getContext());
			ImageCache imageCache = ImageCache.getInstance(getContext());
			ImageCache.RecyclingDrawable coverDrawable = new ImageCache
					.RecyclingDrawable(bitmap);
			imageCache.put(coverAlbum.getFirstContent().getData(), coverDrawable);
			return coverDrawable;
		}

		@Override
		protected void onPostExecute(ImageCache.RecyclingDrawable result) {

			// the view may have been rebound to another album meanwhile
			if (album.getBucketId().equals(albumId)) {
				ImageCache.setImageDrawableCounted(coverImage, result);
				progressBar.setVisibility(GONE);
			}
		}
	}
}
