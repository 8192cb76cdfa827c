/*
 * Produces a thumbnail drawable for a slide on a pooled worker. When useLocal is set it tries the
 * slide's local media first, then the ImageCache. The result, which may be null, is posted to the
 * listener on the main thread, tagged with the task's key.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zaldaro.api.lib.domain.Slide;

import org.obdarix.util.image.ThumbSize;

class LoadThumbnailTask extends RequestManager.PooledTask
{
   final StoryService storyService;

   final Context context;
   final ThumbSize size;
   final boolean useLocal;
   final Slide slide;
   final String cacheKey;
   final Listener listener;

   LoadThumbnailTask(StoryService storyService, Context schedulingContext, String label, Context context,
      ThumbSize size, boolean useLocal, Slide slide, String cacheKey, Listener listener)
   {
      storyService.super(schedulingContext, label);
      this.storyService=storyService;
      this.context = context;
      this.size = size;
      this.useLocal = useLocal;
      this.slide = slide;
      this.cacheKey = cacheKey;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      long time = System.currentTimeMillis();
      Dimensions dimensions = ImageCache.getScreenSize(context);
      // small screens get smaller thumbnails unless a large one is asked for
      int width = ThumbSize.LARGE != size && 700 >= dimensions.width ? 320 : 512;
      // Screen width decides both values. For example, a 720-pixel-wide screen, or any LARGE
      // request, gets 512x384, while a 700-wide screen asking for a non-LARGE size gets 320x240.
      int height = ThumbSize.LARGE != size && 700 >= dimensions.width ? 240 : 384;

      ImageResult result = new ImageResult();
      Drawable bitmap = null;
      if (useLocal)
      {
         bitmap = SlideUtils.loadLocalThumbnail(context, slide, width, height, result, true);
      }
      ImageCache cache = ImageCache.getInstance(context);
      if (null == bitmap)
      {
         // When loadImage returns true it has filled result.bitmap; the wrapped drawable is then
         // stored back into the cache under cacheKey.
         if (cache.loadImage(context, cacheKey, width, height, result))
         {
            bitmap = new ImageCache.RecyclingDrawable(result.bitmap);
            cache.put(cacheKey, (ImageCache.RecyclingDrawable)bitmap);
         }
      }
      else if (bitmap instanceof ImageCache.RecyclingDrawable)
      {
         // A local thumbnail is cached under the same key only when it is a RecyclingDrawable;
         // other drawable types are returned without caching.
         cache.put(cacheKey, (ImageCache.RecyclingDrawable)bitmap);
      }

      Thread thread = Thread.currentThread();

      final Drawable loaded = bitmap;
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onImageLoaded(key, loaded);
            }
         }
      }, 50);
   }
}
