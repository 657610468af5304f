// Stand-in for the host platform's file storage: files in a folder of this machine.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.form.control.UrlUtil;

/**
 * Keeps files under a root folder: the setting {@code fileservice.root}, by default the folder
 * "kd-files" in the temporary directory.
 */
public class LocalFileService implements FileService {

    private final File root;

    public LocalFileService() {
        this.root = new File(System.getProperty("fileservice.root",
                new File(System.getProperty("java.io.tmpdir"), "kd-files").getPath()));
    }

    /** The file a path or url points at. */
    public File resolve(String pathOrUrl) {
        String path = pathOrUrl;
        String param = UrlUtil.getParam(pathOrUrl, "path");
        if (pathOrUrl.contains("?") && param != null) {
            path = param;
        }
        File f = new File(path);
        if (f.isAbsolute() && f.exists()) {
            return f;
        }
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(resolve(path));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException("no stored file " + path, e);
        }
    }

    @Override
    public String upload(String path, InputStream content) {
        File target = resolve(path);
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot make folder " + dir);
            }
            Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store file " + path, e);
        }
    }
}
