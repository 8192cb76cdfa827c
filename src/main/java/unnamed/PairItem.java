package unnamed;

// A pair item in a list of pairs
public class PairItem implements Selectable {
	public final String first;
	public final String second; // If null, there is no second
	
	public PairItem(String first, String second) {
		this.first = first;
		this.second = second;
	}
	
	public PairItem(String first) {
		this(first, null);
	}
	
	/**
	 * Pairs are never selectable, unlike LabelItem.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}
}
