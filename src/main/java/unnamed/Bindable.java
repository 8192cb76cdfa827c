package unnamed;

/**
 * A view that tells whether it is inside its own measure pass, so rows bound while measuring can
 * skip loading.
 */
public interface Bindable {

	public boolean isNotMeasuring();
}
