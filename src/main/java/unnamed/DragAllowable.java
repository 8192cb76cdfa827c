package unnamed;

/**
 * A view that can say whether its items may be dragged now.
 */
public interface DragAllowable {
	public boolean isDragAllowed();
}
