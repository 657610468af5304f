package kd.epm.eb.common.utils.fileImport;

public class FileImportUtils {
}
