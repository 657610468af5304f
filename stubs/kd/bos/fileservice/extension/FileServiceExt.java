// Stand-in for the host platform's extension of the file service.
package kd.bos.fileservice.extension;

/** Turns the id of a stored attachment into the path it is read from. */
public interface FileServiceExt {
    String getRealPath(String fileId);
}
