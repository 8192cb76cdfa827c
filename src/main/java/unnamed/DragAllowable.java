package unnamed;

/**
 * A grid that tells whether its items may be dragged now.
 */
public interface DragAllowable {

	public boolean isDragAllowed();
}
