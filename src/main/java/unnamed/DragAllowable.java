package unnamed;

/**
 * A view that may refuse to start a drag.
 */
public interface DragAllowable {
	public boolean isDragAllowed();
}
