// Stand-in for the host platform's type kd.bos.util.FileNameUtils: builds attachment storage paths.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** The storage path of an attachment: /tenant/account/app/entity/fileId/fileName. */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityNumber,
                                               Object fileId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + entityNumber + "/" + fileId + "/" + fileName;
    }
}
