// Stand-in for the host platform's type kd.bos.fileservice.extension.FileServiceExtFactory.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.LocalFileService;

/** Gives the file service extensions. */
public class FileServiceExtFactory {

    /** Attachment ids are paths under the attachment store; the real path is the stored file's. */
    public static FileServiceExt getAttachFileServiceExt() {
        return fileId -> ((LocalFileService) FileServiceFactory.getAttachmentFileService()).resolve(fileId).getPath();
    }
}
