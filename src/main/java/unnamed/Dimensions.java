/*
 * Holds an immutable pair of integer width and height values.
 */
package unnamed;

public class Dimensions {
    public final int width, height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
