/*
 * Parcelable base for a picked photo or video, holding its media-store id, bucket, type and data
 * path; subclasses add thumbnail loading and their own CREATOR.
 */
package com.zaldaro.mediagalery.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class Content implements Parcelable {
	public Long id;
	public String bucketId;
	public ContentType type;
	public String data;
	/**
	 * Selection flag toggled by the gallery; it is not written to the parcel, so restored items
	 * read false.
	 */
	public boolean selected;

	@Override
	public String toString() {
		return "Content{" + "type=" + type + ", bucketId='" + bucketId + '\'' + ", id=" +
				id + ", data='" + data + '\'' + '}';
	}

	public Content() {
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the parcel constructor; the type is written as its enum name
	 * and read back with valueOf.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(id);
		parcel.writeString(bucketId);
		parcel.writeString(type.toString());
		parcel.writeString(data);
	}

	protected Content(Parcel in) {
		id = in.readLong();
		bucketId = in.readString();
		type = ContentType.valueOf(in.readString());
		data = in.readString();
	}

	public enum ContentType {
		PHOTO, VIDEO
	}

	public String getData() {
		return data;
	}

	public abstract Bitmap loadThumbnail(Context context);

	/**
	 * Two items are equal when their ids are equal, which matches hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o instanceof Content) {
			Content content = (Content) o;
			result = id.equals(content.id);
		} else
			result = super.equals(o);
		return result;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
