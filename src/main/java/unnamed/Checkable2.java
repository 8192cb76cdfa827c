/*
 * Declares a single query for whether an implementing object is checked.
 */
package unnamed;

public interface Checkable2 {
	public boolean isChecked();
}
