package unnamed;

import java.io.File;

/**
 * Resolves names under StorageDirs.getExternalDir(), the same directory MediaFileLocator uses.
 */
public final class CacheFileLocator extends FileLocator {


	@Override
	public File getFileFor(String fileName) {

		return new File(StorageDirs.getExternalDir(), fileName);
	}

}
