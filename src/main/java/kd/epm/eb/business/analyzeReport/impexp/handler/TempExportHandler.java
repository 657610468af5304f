/*
 * Exports report templates and, for each exported template, gathers a Word attachment to put in
 * the download package. selOtherInfo records each template's id and number as rows are read.
 * getAllTempFileUrlInfo is called after that: it fetches file addresses for all recorded ids in
 * one call and names each file after its template number.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;

/**
 * 分析报告模板的导出：除模板字段外，记录每个模板的 Word 附件，供打包下载（文件名为“模板编码.docx”）。
 */
public class TempExportHandler extends ARptExportHandler {

    private static final String WORD_SUFFIX = ".docx";

    private final Long modelId;

    /**
     * Insertion order, so attachments follow export order. It always holds the object's own
     * number, unlike the base map, which prefers the row value.
     */
    private final Map<Long, String> templateNumbers = new LinkedHashMap<>(16);

    public TempExportHandler(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    @Override
    public void selOtherInfo(DynamicObject obj, Map<String, Object> rowData) {
        super.selOtherInfo(obj, rowData);
        templateNumbers.put(obj.getLong("id"), obj.getString("number"));
    }

    /**
     * 导出模板的附件：每个有附件的模板一项
     */
    public List<ZipFileData> getAllTempFileUrlInfo() {
        List<ZipFileData> files = new ArrayList<>(templateNumbers.size());
        if (templateNumbers.isEmpty()) {
            return files;
        }
        // The lookup takes and returns ids as strings, so ids are converted both ways.
        Set<String> ids = templateNumbers.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
        Map<String, String> fileUrls = AnalyseReportUtil.getInstance().getFileUrl(ids);
        templateNumbers.forEach((id, number) -> {
            String url = fileUrls.get(String.valueOf(id));
            // Templates without a file address are left out. For example, T01 with a file gives
            // "T01.docx", and a template without one adds nothing.
            if (url != null) {
                files.add(new ZipFileData(number + WORD_SUFFIX, ZipFileType.URL, url));
            }
        });
        return files;
    }
}
