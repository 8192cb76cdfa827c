package unnamed;

import android.graphics.Bitmap;

/**
 * Emboss through a 3x3 convolution: each pixel is four times itself less its four diagonal
 * neighbours, offset to mid-grey, so flat areas turn grey and edges stand out in relief.
 */
public class EmbossFilter extends ImageFilter {

    private static final double[][] KERNEL = {
            {-1, 0, -1},
            {0, 4, 0},
            {-1, 0, -1}};

    public EmbossFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        ConvolutionFilter convolution = new ConvolutionFilter(ConvolutionFilter.KERNEL_SIZE);
        convolution.setKernel(KERNEL);
        convolution.divisor = 1;
        convolution.offset = 127;
        return ConvolutionFilter.apply(bitmap, convolution);
    }
}
