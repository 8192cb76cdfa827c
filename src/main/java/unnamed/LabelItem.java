package unnamed;

/**
 * An item that just contains a label.
 *
 */
public class LabelItem implements Selectable {

		private final String label;
		
		public LabelItem(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return label;
		}

		/**
		 * Labels are always selectable, unlike PairItem.
		 */
		@Override
		public boolean isSelectable() {
			return true;
		}
		
}
