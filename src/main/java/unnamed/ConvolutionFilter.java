/*
 * Applies a 3x3 convolution to a bitmap. Callers set weights with fill or setKernel and pass the
 * filter to the static apply. For each interior pixel, the red, green and blue channels of its
 * neighborhood are weighted, divided by divisor, shifted by offset and clamped to 0..255. Alpha is
 * copied from the center pixel.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Array;

public class ConvolutionFilter{

    public double[][] kernel;
    public final static int KERNEL_SIZE = 3;
    /**
     * Both default to 1.0, so an unchanged offset adds 1 to every channel before clamping.
     */
    public double divisor = 1.0, offset = 1.0;

    /**
     * fill, setKernel and apply use only the first KERNEL_SIZE rows and columns, so rowSize must
     * be at least 3 or they throw ArrayIndexOutOfBoundsException.
     */
    public ConvolutionFilter(int rowSize) {
        this.kernel = (double[][]) Array.newInstance(double.class, new int[]{rowSize, rowSize});
    }

    public void fill(double defVal) {
        for(int i = 0; i<KERNEL_SIZE; ++i) {
            for(int j = 0; j<KERNEL_SIZE; ++j) {
                kernel[i][j] = defVal;
            }
        }
    }

    public void setKernel(double[][] kernel) {
        for(int i = 0; i<KERNEL_SIZE; ++i) {
            for(int j = 0; j<KERNEL_SIZE; ++j) {
                this.kernel[i][j] = kernel[i][j];
            }
        }
    }

    public static Bitmap apply(Bitmap bitmap, ConvolutionFilter filter) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(w, h , bitmap.getConfig());

        int[][] pixels = new int[KERNEL_SIZE][KERNEL_SIZE];

        // x walks rows and y walks columns, stopping two short of each edge. The window's top-left
        // is (y, x) and the result goes to its center (y+1, x+1), so the outermost pixels of
        // newBitmap are never written.
        for(int x = 0; x<h-(KERNEL_SIZE-1); ++x)
        {
            for(int y = 0; y<w-(KERNEL_SIZE-1); ++y) {

                // first index walks the columns, second the rows
                for(int i = 0; i<KERNEL_SIZE; ++i) {
                    for(int j = 0; j<KERNEL_SIZE; ++j) {
                        pixels[i][j] = bitmap.getPixel(y+i, x+j);
                    }
                }
                int a = Color.alpha(pixels[(KERNEL_SIZE-1)/2][(KERNEL_SIZE-1)/2]);
                double sumRed =0, sumBlue =0, sumGreen=0;

                // kernel[i][j] weights the pixel i columns right and j rows down, matching the
                // window layout above.
                for(int i = 0; i<KERNEL_SIZE; ++i) {
                    for(int j = 0; j<KERNEL_SIZE; ++j) {
                        // Compound += on a double keeps the fraction of each
                        // term.
                        sumRed += Color.red(pixels[i][j])*filter.kernel[i][j];
                        sumGreen += Color.green(pixels[i][j])*filter.kernel[i][j];
                        sumBlue += Color.blue(pixels[i][j])*filter.kernel[i][j];
                    }
                }
                {
                    // Example: with fill(1.0), divisor 9 and the default offset, a uniform red of
                    // 100 sums to 900, giving 900/9+1 = 101. The cast truncates toward zero before
                    // clamping.
                    int r = (int)(sumRed/filter.divisor+filter.offset);
                    if(r < 0) r = 0;
                    else if(r > 255) r = 255;
                    int g = (int)(sumGreen/filter.divisor+filter.offset);
                    if(g < 0) g = 0;
                    else if(g > 255) g = 255;
                    int b = (int)(sumBlue/filter.divisor+filter.offset);
                    if(b < 0) b = 0;
                    else if(b > 255) b = 255;
                    newBitmap.setPixel(y+1, x+1, Color.argb(a, r, g, b));
                }
            }
        }

        return newBitmap;
    }
}
