/*
 * Pairs a zip entry's file name with its data and a ZipFileType that tells how the data is to be
 * read; the fields are plain and mutable, set all at once through the three-argument constructor
 * or one by one through the setters.
 */
package kd.epm.eb.common.impexp;

public class ZipFileData {
    private Object data;
    private String fileName;
    private ZipFileType fileType;

    public ZipFileData() {
    }

    public ZipFileData(String fileName, ZipFileType fileType, Object data) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ZipFileType getFileType() {
        return fileType;
    }

    public void setFileType(ZipFileType fileType) {
        this.fileType = fileType;
    }

}
