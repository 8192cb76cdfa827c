/*
 * Video item whose thumbnail is the media store's mini thumbnail for its id.
 */
package com.zaldaro.mediagalery.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.provider.MediaStore;

public class VideoContent extends Content {

	public VideoContent(Parcel source) {
		super(source);
	}

	public static final Creator<VideoContent> CREATOR = new Creator<VideoContent>() {
		@Override
		public VideoContent createFromParcel(Parcel in) {
			return new VideoContent(in);
		}

		@Override
		public VideoContent[] newArray(int size) {
			return new VideoContent[size];
		}
	};

	/**
	 * New items get the VIDEO type; the parcel constructor reads the type from the parcel instead.
	 */
	public VideoContent() {
		this.type = ContentType.VIDEO;
	}

	@Override
	public Bitmap loadThumbnail(Context context) {
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
		                                                MediaStore.Images.Thumbnails.MINI_KIND,
		                                                null);
	}

	/**
	 * Not written to the parcel, so it is null after a restore.
	 */
	public Long duration;
}
