// Stand-in for the host platform's type kd.bos.fileservice.FileServiceFactory.
package kd.bos.fileservice;

/** Gives the file services. */
public class FileServiceFactory {

    private static final LocalFileService ATTACHMENTS = new LocalFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
