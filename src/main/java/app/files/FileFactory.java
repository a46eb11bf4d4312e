/*
 * Abstracts file access: resolving paths and child files, opening output streams, and writing byte
 * arrays under a name in a directory.
 */
package app.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public interface FileFactory {
    File resolveFile(String path);
    FileOutputStream openOutputStream(File file) throws FileNotFoundException;
    File writeBytes(byte[] bytes, File dir, String name) throws IOException;
    File resolveChild(File parent, String child);
}
