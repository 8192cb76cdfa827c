/*
 * Plain holder of a count and label, read through getters.
 */
package unnamed;

public class Badge {

	private Integer count;
	private String label;

	public Badge() {
	}

	public Integer getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}
}
