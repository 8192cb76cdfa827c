/*
 * Re-exports one view id from another package's generated R class as a local constant.
 */
package unnamed;

public final class AppResourceIds {

	public static final class Ids {
		public static final int dynamic_grid_wobble_tag;
		static {
			dynamic_grid_wobble_tag = com.mobileapptracker.extrastest.R.id.dynamic_grid_wobble_tag;
		}
	}

}
