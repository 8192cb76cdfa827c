/*
 * Holds a page of photo items with name, label, limit and offset. getItems passes this set's api
 * to every item through setApi; a null list is returned as null.
 */
package unnamed;

import java.util.List;

public class PhotoSet extends ApiHolder {

	private List<PhotoItem> items;
	private String name;
	private Integer limit;
	private Integer offset;
	private String label;

	public PhotoSet() {
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public List<PhotoItem> getItems() {
		if (items != null) {
			for (PhotoItem slide : items) {
				slide.setApi(api);
			}
		}
		return items;
	}
}
