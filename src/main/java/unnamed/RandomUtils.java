/*
 * Random values from Math.random: integers from 0 to 255, and booleans that are true about half
 * the time.
 */
package unnamed;

public class RandomUtils {

    public static int randomByte() {
        return Math.round((float) (255.0 * Math.random()));
    }

    public static boolean randomBoolean() {
        return Math.random() > 0.5;
    }

}
