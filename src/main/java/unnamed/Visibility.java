/*
 * String values for the visibility levels a story can have.
 */
package unnamed;

public class Visibility {
    public static final String NONE = "none";
    public static final String PRIVATE = "private";
    public static final String FOLLOWERS = "followers";
    public static final String SELECTED_FOLLOWERS = "selectedfollowers";
}
