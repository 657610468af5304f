/*
 * Opens a stream on a file held by the attachment file service, given its URL; the caller must
 * close the stream.
 */
package kd.epm.eb.common.utils;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Files kept by the file service.
 */
public final class UploadUtil {

    private UploadUtil() {
    }

    public static InputStream getFileInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
