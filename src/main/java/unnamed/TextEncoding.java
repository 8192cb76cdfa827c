package unnamed;

import java.nio.charset.Charset;

/**
 * The text encoding used for request and response bodies.
 */
public class TextEncoding {
    public static final Charset CHARSET = Charset.forName("UTF-8");
}
