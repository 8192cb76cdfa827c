/*
 * Loads MediaStore thumbnails for a media row id by looking up the platform's static getThumbnail
 * method through reflection, invoking it, and wrapping any bitmap in an
 * ImageCache.RecyclingDrawable. Failures in lookup or invocation are logged and give null, so
 * callers must handle null. Placeholder bitmaps for missing video and image thumbnails are decoded
 * from app resources once and then kept in static fields.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import com.zaldaro.R;

import java.lang.reflect.Method;

public class MediaStoreThumbnails {
	
	public static Drawable getVideoMiniThumb( ContentResolver resolver, Resources resources, long id ) {
		return loadVideoThumbnail( resolver, resources, id, MediaStore.Video.Thumbnails.MICRO_KIND );
		
	}
	
	public static Drawable getVideoThumb( ContentResolver resolver, Resources resources, long id ) {
		return loadVideoThumbnail( resolver, resources, id, MediaStore.Video.Thumbnails.MINI_KIND );
	}
	
	public static Drawable loadVideoThumbnail( ContentResolver resolver, Resources resources, long id, int kind ) {
		
		Bitmap b;
		
		// The parameter types must match getThumbnail(ContentResolver, long, int,
		// BitmapFactory.Options) exactly, or getDeclaredMethod throws NoSuchMethodException, which
		// the catch below logs before the method returns null.
		Class<?>[] formalArguments = new Class<?>[ 4 ];
		
		formalArguments[ 0 ] = ContentResolver.class;
		formalArguments[ 1 ] = long.class;
		formalArguments[ 2 ] = int.class;
		formalArguments[ 3 ] = BitmapFactory.Options.class;
		try {
			Method m = MediaStore.Video.Thumbnails.class.getDeclaredMethod( "getThumbnail", formalArguments );
			// The method is static, so the receiver is null; id and kind are boxed, and the
			// options argument is passed as null.
			b = (Bitmap) m.invoke( null, resolver, id, kind, null );
			if ( b != null )
				return new ImageCache.RecyclingDrawable( b );
		}
		
		catch ( Exception ex ) {
			AnalyticsHelper.logError( "getVideoThumbnail", ex.getMessage(), ex );
		}
		
		return null;
	}
	
	/**
	 * Cached placeholder, set by the first call to getMissingVideoThumb and returned by every
	 * later call.
	 */
	static Bitmap missingVideoThumb = null;
	
	/**
	 * Synchronized so that concurrent first calls decode only once; resources is read only by the
	 * call that finds the cache empty.
	 */
	public static synchronized Bitmap getMissingVideoThumb( Resources resources ) {
		if ( missingVideoThumb != null )
			return missingVideoThumb;
		
		missingVideoThumb = BitmapFactory.decodeResource( resources, R.drawable.ic_missing_thumbnail_video );
		
		return missingVideoThumb;
	}
	
	/**
	 * When mini is true this passes MICRO_KIND, otherwise MINI_KIND, both taken from
	 * MediaStore.Images.Thumbnails.
	 */
	public static Drawable getVideoThumbDrawable( ContentResolver resolver, Resources resources, long id, boolean mini ) {
		return loadImageThumbnail( resolver, resources, id, mini ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND );
	}
	
	public static Drawable loadImageThumbnail( ContentResolver resolver, Resources resources, long id, int kind ) {
		
		Bitmap b;
		Class<?>[] formalArguments = new Class<?>[ 4 ];
		
		formalArguments[ 0 ] = ContentResolver.class;
		formalArguments[ 1 ] = long.class;
		formalArguments[ 2 ] = int.class;
		formalArguments[ 3 ] = BitmapFactory.Options.class;
		try {
			Method m = MediaStore.Images.Thumbnails.class.getDeclaredMethod( "getThumbnail", formalArguments );
			b = (Bitmap) m.invoke( null, resolver, id, kind, null );
			if ( b != null )
				return new ImageCache.RecyclingDrawable( b );
		}
		
		catch ( Exception ex ) {
			// Exceptions whose message is null are not logged; in either case the method returns
			// null.
			if ( ex.getMessage() != null )
				AnalyticsHelper.logError( "getImagesThumbnail", ex.getMessage(), ex );
		}
		
		return null;
	}
	
	static Bitmap missingImageThumb = null;
	
	public static synchronized Bitmap getMissingImageThumb( Resources resources ) {
		if ( missingImageThumb != null )
			return missingImageThumb;
		
		missingImageThumb = BitmapFactory.decodeResource( resources, R.drawable.ic_missing_thumbnail_picture );
		
		return missingImageThumb;
	}
}
