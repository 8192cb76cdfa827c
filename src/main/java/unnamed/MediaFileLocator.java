package unnamed;

import java.io.File;

/**
 * Resolves names under StorageDirs.getExternalDir(), the same directory CacheFileLocator uses.
 */
public final class MediaFileLocator extends FileLocator {


	@Override
	public File getFileFor(String fileName) {

		return new File(StorageDirs.getExternalDir(), fileName);
	}

}
