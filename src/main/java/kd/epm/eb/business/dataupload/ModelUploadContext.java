package kd.epm.eb.business.dataupload;

public class ModelUploadContext {
}
