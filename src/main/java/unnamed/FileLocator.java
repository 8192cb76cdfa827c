/*
 * Abstract contract that maps a bare file name to a File location.
 */
package unnamed;

import java.io.File;

public abstract class FileLocator {

	public abstract File getFileFor(String fileName);

}
