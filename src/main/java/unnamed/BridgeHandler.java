package unnamed;

/**
 * Handles one function the page calls through an app://function?params URL; WebViewContainer
 * binds itself to the handler before each call.
 */
public interface BridgeHandler {

	void bind(WebViewContainer container);

	void handle(String params);
}
