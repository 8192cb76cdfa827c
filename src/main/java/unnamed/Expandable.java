package unnamed;

/**
 * A view that opens and closes its body.
 */
public interface Expandable {

	public void toggle();

	public void expand();

	public void reset();
}
