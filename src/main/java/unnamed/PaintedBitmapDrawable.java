package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * A bitmap drawable that uses its own paint.
 *
 */
public class PaintedBitmapDrawable extends Drawable implements BitmapSource {
	
	/**
	 * This drawable's bitmap.
	 */
	protected Bitmap bitmap;
	
	/**
	 * This drawable's paint.
	 */
	protected Paint paint;
	
	/**
	 * Constructor.
	 * @param bitmap The bitmap.
	 */
	public PaintedBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.paint = new Paint();
		// Dithering and filtering smooth the bitmap when it is drawn scaled.
		this.paint.setDither(true);
		this.paint.setFilterBitmap(true);
	}
	
	/**
	 * Constructor.
	 * @param res The resources.
	 * @param is The bitmap input stream.
	 */
	public PaintedBitmapDrawable(Resources res, InputStream is) {
		this(BitmapFactory.decodeStream(is));
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Draws at the canvas origin at the bitmap's own size. The bounds set on this drawable do
		// not move or scale it.
		canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, whatever the bitmap contains.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return this.bitmap.getWidth();
	}
	
	@Override
	public int getIntrinsicHeight() {
		return this.bitmap.getHeight();
	}
	
	@Override
	public int getMinimumWidth() {
		// The minimum size is the full bitmap size.
		return this.bitmap.getWidth();
	}
	
	@Override
	public int getMinimumHeight() {
		return this.bitmap.getHeight();
	}
	
	/**
	 * Switch anti aliasing on and off.
	 * @param aa True for anti aliasing on, false for off.
	 */
	public void setAntiAlias(boolean aa) {
		this.paint.setAntiAlias(aa);
		// Redraws so the new paint setting shows.
		this.invalidateSelf();
	}
	
	@Override
	public Bitmap getBitmap() {
		return this.bitmap;
	}

}
