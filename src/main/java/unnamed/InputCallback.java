package unnamed;

/**
 * Callback to receive an EditText change.
 *
 */
public class InputCallback {
	
	/**
	 * The hooks do nothing by default and isValid accepts all text, so subclasses override only
	 * what they use.
	 */
	public void onShow() { }
	
	public void onHide() { }
	
	/**
	 * Called when the OK button is pressed.
	 * @param input The entered text.
	 */
	public void onInput(String input) { }
	
	public void onClear() { }
	
	/**
	 * Called when the cancel button is pressed.
	 */
	public void onCancel() { }
	
	/**
	 * Check if a string is valid.
	 * @param text The string.
	 * @return True if it's valid.
	 */
	public boolean isValid(String text) { return true; }

}
