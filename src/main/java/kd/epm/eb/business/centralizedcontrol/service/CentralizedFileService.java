package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 归口管控方案的 Excel 导出、导入与导入模板下载。
 */
public interface CentralizedFileService {

    /**
     * 导出选中的归口管控方案
     */
    void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId);

    /**
     * 导入页面缓存中上传的文件
     */
    void importExcel(IPageCache pageCache, IFormView view, long modelId);

    /**
     * 下载导入模板
     */
    void downLoadExcel(IFormView view, IPageCache pageCache, long modelId);
}
