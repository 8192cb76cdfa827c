/*
 * Photo item whose thumbnail is decoded from the media store at about 120,000 pixels and turned
 * upright from its EXIF orientation. If decoding fails, a placeholder drawable is used instead.
 * loadThumbnail tries the external images table first, then the internal one, and decodeSampled
 * does the two-pass decode.
 */
package com.zaldaro.mediagalery.content;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import com.zaldaro.R;

import java.io.IOException;
import java.io.InputStream;

import unnamed.AnalyticsHelper;

public class PhotoContent extends Content {

	/**
	 * Sets the type for new items; the parcel constructor reads it from the parcel instead.
	 */
	public PhotoContent() {
		this.type = ContentType.PHOTO;
	}

	public static final Creator<PhotoContent> CREATOR = new Creator<PhotoContent>() {
		@Override
		public PhotoContent createFromParcel(Parcel in) {
			return new PhotoContent(in);
		}

		@Override
		public PhotoContent[] newArray(int size) {
			return new PhotoContent[size];
		}
	};

	public PhotoContent(Parcel in) {
		super(in);
	}

	@Override
	public Bitmap loadThumbnail(Context context) {
		Uri content = ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		Bitmap bitmap = decodeSampled(content, context);

		if (bitmap == null) {
			content = ContentUris.withAppendedId(
					MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);
			bitmap = decodeSampled(content, context);
		}

		// If the EXIF data can't be read, matrix stays null and createBitmap copies the bitmap
		// without a transform.
		Matrix matrix = null;
		try {
			ExifInterface exif = new ExifInterface(data);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			                                           ExifInterface.ORIENTATION_NORMAL);
			Float rotationAngle = Float.valueOf(exifToDegrees(exifOrientation));
			matrix = new Matrix();

			// Any orientation code other than 0 gets a rotation; codes that exifToDegrees doesn't
			// map, including normal, rotate by 0 degrees.
			if (exifOrientation != Float.valueOf(0).intValue())
				matrix.preRotate(rotationAngle);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap rotatedBitmap;
		if (bitmap == null) {
			AnalyticsHelper.logError("BITMAP", "null, URI: " + content.getPath());
			rotatedBitmap = BitmapFactory.decodeResource(context.getResources(),
			                                             R.drawable
					                                             .ic_capture_new_media);
		} else {
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
			                                    bitmap.getHeight(), matrix, true);
		}

		return rotatedBitmap;
	}


	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	private Bitmap decodeSampled(Uri uri, Context context) {
		try {
			final InputStream imageStream = context.getContentResolver()
			                                       .openInputStream(uri);
			final BitmapFactory.Options options = new BitmapFactory.Options();

			// The first pass reads only the dimensions and uses up the stream, so the pixels are
			// decoded from a second stream opened below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(imageStream, null, options);
			imageStream.close();
			final float PIXEL_LIMIT = 0.12f;
			int roughS = 1;
			int scale = 0;

			// smallest sample factor that brings the image under the pixel limit
			while ((options.outWidth * options.outHeight * (1 / Math.pow(roughS, 2))) >
					PIXEL_LIMIT * 1000000)
				roughS++;

			// Example: a 4000x3000 image has 12,000,000 pixels, so the loop stops at roughS 10
			// (12,000,000/100 = 120,000); scale is then 9, one step lower, so the decode comes out
			// somewhat larger than the limit.
			scale = roughS - 1;
			Bitmap b = null;
			final InputStream is = context.getContentResolver()
			                              .openInputStream(uri);

			if (roughS > 1) {
				// decode slightly larger than needed, then scale down to the limit
				final BitmapFactory.Options o2 = new BitmapFactory.Options();
				// The decoder rounds inSampleSize down to a power of two, so 9 acts as 8 and the
				// 4000x3000 image decodes at 500x375.
				o2.inSampleSize = scale;
				b = BitmapFactory.decodeStream(is, null, o2);
				if (b == null) {
					is.close();
					return null;
				}
				int curHeight = b.getHeight();
				int curWidth = b.getWidth();
				// The new size keeps the aspect ratio at the pixel limit: for 500x375 the ratio is
				// 1.333, rawHeight is sqrt(120,000/1.333) = 300, and the width becomes 400.
				double aspectRatio = curWidth / (double) curHeight;
				double rawHeight = Math.sqrt(PIXEL_LIMIT * 1000000 / aspectRatio);
				int newWidth = (int) (rawHeight / curHeight * curWidth);
				int newHeight = (int) (rawHeight);
				Bitmap newSizeBitmap = Bitmap.createScaledBitmap(b, newWidth,
				                                                 newHeight, true);
				b.recycle();
				b = newSizeBitmap;
				System.gc();
			} else {
				// Images already under the limit are decoded at full size.
				b = BitmapFactory.decodeStream(is);
			}
			is.close();
			return b;
		} catch (IOException e) {
			AnalyticsHelper.logError("", e.getMessage(), e);
			return null;
		}
	}
}
