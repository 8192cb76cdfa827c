package unnamed;

import android.view.View;

/**
 * Sizes a view so that an image of the size last given keeps its aspect ratio within a box. Until
 * an image size is known the view takes the whole box.
 */
public class LayoutCalculator {

    private int imageWidth = 0;
    private int imageHeight = 0;

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public Dimensions fit(View view, int maxWidth, int maxHeight) {
        if (0 >= imageWidth || 0 >= imageHeight) {
            return new Dimensions(maxWidth, maxHeight);
        }
        // The view's padding is kept around the image.
        int paddingX = view.getPaddingLeft() + view.getPaddingRight();
        int paddingY = view.getPaddingTop() + view.getPaddingBottom();
        float scale = Math.min((maxWidth - paddingX) / (float) imageWidth, (maxHeight - paddingY) / (float) imageHeight);
        return new Dimensions((int) (imageWidth * scale) + paddingX, (int) (imageHeight * scale) + paddingY);
    }
}
