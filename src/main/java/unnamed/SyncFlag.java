/*
 * Boolean holder whose reads and writes synchronize on the instance.
 */
package unnamed;

public class SyncFlag
{
	private boolean value;

	public SyncFlag(boolean value)
	{
		this.value = value;
	}

	public synchronized void setValue(boolean value)
	{
		this.value = value;
	}

	public synchronized boolean getValue()
	{
		return value;
	}
}
