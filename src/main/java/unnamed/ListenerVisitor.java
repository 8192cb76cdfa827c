package unnamed;

/**
 * One call per registered Listener, made by RequestManager.notifyListeners.
 */
public interface ListenerVisitor {
    void visit(Listener listener);
}
