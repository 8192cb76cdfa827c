package unnamed;

/**
 * An item of a section list; EntryAdapter draws selectable items as section headers.
 */
public interface Selectable {

	public boolean isSelectable();
}
