/*
 * Loads a full-size slide image through StoryService.loadImage on a pooled worker. The drawable,
 * which may be null, goes to the listener on the main thread, tagged with the task's key rather
 * than a taskId.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zaldaro.api.lib.domain.Slide;

class LoadLargeImageTask extends RequestManager.PooledTask
{
   final StoryService storyService;

   final Context context;
   final Slide slide;
   final String cacheKey;
   final boolean useLocal;
   final Listener listener;

   LoadLargeImageTask(StoryService storyService, Context schedulingContext, String label, Context context, Slide slide,
      String cacheKey, boolean useLocal, Listener listener)
   {
      storyService.super(schedulingContext, label);
      this.storyService=storyService;
      this.context = context;
      this.slide = slide;
      this.cacheKey = cacheKey;
      this.useLocal = useLocal;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      ImageResult result = new ImageResult();
      final Drawable bitmap = storyService.loadImage(context, slide, cacheKey, useLocal, result);
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            // listener must be non-null, since this call is not guarded by a null check.
            listener.onImageCached(key, bitmap);
         }
      }, 50);
   }
}
