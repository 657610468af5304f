// Stand-in for the host platform's type kd.bos.cache.TempFileCache: keeps uploaded streams as temporary files
// and hands back a URL to read them.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final File dir;

    public TempFileCache() {
        try {
            dir = Files.createTempDirectory("eb-tempfile").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the stream under the name and returns a URL (relative) that reads it back. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        // timeoutSeconds is ignored here, so files last until removed; the platform's cache
        // expires them after the timeout.
        String id = UUID.randomUUID().toString().replace("-", "");
        File target = new File(dir, id + "_" + new File(name).getName());
        try {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + id;
        files.put(url, target);
        return url;
    }

    /** Same as saveAsUrl, with the full URL of the file. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String url = saveAsUrl(name, in, timeoutSeconds);
        return files.get(url).toURI().toString();
    }

    /** Opens a stored file again by its URL. */
    public InputStream getInputStream(String url) {
        File f = files.get(url);
        if (f == null && url != null && url.startsWith("file:")) {
            f = new File(java.net.URI.create(url));
        }
        if (f == null || !f.exists()) {
            return null;
        }
        try {
            return Files.newInputStream(f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        File f = files.remove(url);
        if (f != null && !f.delete()) {
            f.deleteOnExit();
        }
    }
}
