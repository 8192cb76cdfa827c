/*
 * File helpers: copyFile duplicates one file through NIO channels, and createNoMediaFile places an
 * empty ".nomedia" marker in a directory so that media scanners skip it. Both close their streams
 * through CommonUtils.closeQuietly.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Copying onto the same absolute path does nothing; otherwise opening the destination for
        // writing would truncate the source before it was read.
        if (!sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            if (!sourceFile.isFile()) {
                throw new IOException("Source file is not exists.");
            }

            FileInputStream sourceFileInputStream = null;
            FileChannel source = null;
            FileOutputStream destFileOutputStream = null;
            FileChannel destination = null;

            try {
                sourceFileInputStream = new FileInputStream(sourceFile);
                source = sourceFileInputStream.getChannel();
                // Creates the destination file, or truncates it if it already exists.
                destFileOutputStream = new FileOutputStream(destFile);
                destination = destFileOutputStream.getChannel();
                long count = 0;
                long size = sourceFile.length();
                source.transferTo(count, size, destination);
            } finally {
                CommonUtils.closeQuietly(source, destination, sourceFileInputStream, destFileOutputStream);
            }
        }
    }

    public static void createNoMediaFile(final String path) {
        try {
            // If the directory is missing, the open fails and the error is ignored; an existing
            // marker file is truncated to empty.
            CommonUtils.closeQuietly(new FileOutputStream(path + File.separatorChar + ".nomedia"));
        } catch (FileNotFoundException ex) {
            // ignore
        }
    }
}
