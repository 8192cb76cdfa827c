/*
 * Holds fixed strings and limits for Facebook Graph API requests: the permission sets and the
 * field selection used to fetch albums.
 */
package unnamed;

public class FacebookConstants {

	public final static String FIELDS_KEY = "fields";
	public final static int PAGE_LIMIT = 99;

	// ============ Permissions ============

	public static final String[] ALL_PERMISSIONS = { "user_about_me",
			"user_photos", "user_status", "publish_actions" };
	/**
	 * The read set and the publish set together match ALL_PERMISSIONS.
	 */
	public static final String[] READ_PERMISSIONS = { "user_about_me",
			"user_photos", "user_status" };
	public static final String[] PUBLISH_PERMISSIONS = { "publish_actions" };

	// =============== GRAPH API ===============
	// ez alapján kérjük le az albumokat
	public final static String ALBUMS_FIELDS_QUERY = "albums.fields(id,name,photos.fields(id,icon,picture,source,name,height,width),count,cover_photo)";
}
