/*
 * Pairs a bitmap with a rotation in degrees and derives the rotated display size, plus a matrix
 * that draws the bitmap rotated into that size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Rotate a
 * {@link Bitmap}
 */
public class RotateBitmap {

	public static final String TAG = "RotateBitmap";
	private Bitmap bitmap;
	private int rotation;

	public RotateBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	public RotateBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		// Only this constructor reduces the rotation modulo 360, and negatives stay negative, so
		// -450 becomes -90. setRotation stores its value as given.
		this.rotation = rotation % 360;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Matrix getRotateMatrix() {

		Matrix matrix = new Matrix();

		if (rotation != 0) {
			// Example: 200x100 at 90 degrees is shifted by (-100,-50) to center it on the origin,
			// rotated, then shifted by (50,100), the center of the 100x200 display box.
			matrix.preTranslate(-(bitmap.getWidth()/2), -(bitmap.getHeight()/2));
			matrix.postRotate(rotation);

			matrix.postTranslate(getDisplayWidth()/2, getDisplayHeight()/2);
		}

		return matrix;

	}

	public boolean isSideways() {
		// Odd multiples of 90 count as sideways: 90, 270 and -90 do, 180 and 45 do not.
		return (rotation / 90) % 2 != 0;
	}

	public int getDisplayHeight() {
		return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getDisplayWidth() {
		return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
