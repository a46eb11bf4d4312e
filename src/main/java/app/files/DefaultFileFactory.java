/*
 * Plain java.io implementation of FileFactory. writeBytes builds its target through resolveChild
 * and opens it through openOutputStream, so a subclass that overrides those two changes where and
 * how the bytes are written.
 */
package app.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultFileFactory implements FileFactory {
    @Override
    public File resolveFile(String path) {
        return new File(path);
    }

    @Override
    public FileOutputStream openOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * Makes dir when it is missing; an existing file of that name is overwritten.
     */
    @Override
    public File writeBytes(byte[] bytes, File dir, String name) throws IOException {
        // The mkdirs result is ignored; a folder that cannot be made surfaces as
        // FileNotFoundException when the stream opens.
        dir.mkdirs();
        File file = resolveChild(dir, name);
        try (FileOutputStream out = openOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Override
    public File resolveChild(File parent, String child) {
        return new File(parent, child);
    }
}
