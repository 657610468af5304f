// Stand-in for the host platform's type kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.InputStream;

/** Stores files under paths. */
public interface FileService {

    /** Opens the stored file of the path (or url ending in "?path=..."). */
    InputStream getInputStream(String path);

    /** Stores the content under the path and gives the path. */
    String upload(String path, InputStream content);
}
