/*
 * Reads and writes the bos_attachment rows that belong to RPA integration records, and every query
 * here filters on fbilltype "eb_rpa_integration" and on finterid holding the integration id as a
 * string. A single shared instance is reached through getInstance. copyAttachment loads the source
 * rows, builds fresh rows pointing at the new id and hands them to save, which runs the write in a
 * transaction. The two URL lookups pick the first attachment with a matching extension and return
 * either its stored file id or a path resolved by the attachment file service, throwing a business
 * exception when none match.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RpaIntegrationAttachmentDao {

    private final static String ENTITY_NAME = "bos_attachment";
    private static final Log log = LogFactory.getLog(RpaIntegrationAttachmentDao.class);

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    private static class InnerClass{
        private static final RpaIntegrationAttachmentDao instance = new RpaIntegrationAttachmentDao();
    }

    public static RpaIntegrationAttachmentDao getInstance(){
        return RpaIntegrationAttachmentDao.InnerClass.instance;
    }
    private RpaIntegrationAttachmentDao() {
    }

    public void deleteAttachment(List<Long> rpaIntegrationIds) {
        // Ids are turned into strings because finterid is matched as text here and in the other
        // queries.
        List<String> ids = rpaIntegrationIds.stream().map(String::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY_NAME,
                new QFilter[]{new QFilter("fbilltype", "=", "eb_rpa_integration"),
                        new QFilter("finterid", "in", ids)});
    }


    /**
     * 判断rpa集成主键id对应的附件是否存在
     * @param rpaIntegrationId rpa集成主键id
     * @return 是否存在
     */
    public boolean checkAttachmentExisted(Long rpaIntegrationId) {
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(rpaIntegrationId));

        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * 复制附件
     * @param oldRpaIntegrationId 原rpa集成主键id
     * @param newRpaIntegrationId 新rpa集成主键id
     */
    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        // Creator and modifier columns are not loaded because the copies get new values for them.
        String selectProperties = "fbilltype, fnumber, finterid, ffileid, fattachmentname, fextname, fattachmentsize, fbillstatus,fattachmentpanel";
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(oldRpaIntegrationId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{qf1, qf2});
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Each source row becomes a new row that shares the same ffileid, so both integrations
        // point at one stored file. Status is reset to "A", and creator and modifier are set to
        // the current user with one shared timestamp. With no source rows an empty list reaches
        // save.
        List<DynamicObject> attachList = Arrays.stream(dynamicObjects).map(dynamicObject -> {
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynObj.set("fbilltype", "eb_rpa_integration");
            dynObj.set("fnumber", dynamicObject.get("fnumber"));
            dynObj.set("finterid", newRpaIntegrationId);
            dynObj.set("ffileid", dynamicObject.get("ffileid"));
            dynObj.set("fattachmentname", dynamicObject.get("fattachmentname"));
            dynObj.set("fextname", dynamicObject.get("fextname"));
            dynObj.set("fattachmentsize", dynamicObject.get("fattachmentsize"));
            dynObj.set("fbillstatus", "A");
            dynObj.set("fcreatemen", currUserId);
            dynObj.set("fcreatetime", now);
            dynObj.set("fmodifymen", currUserId);
            dynObj.set("fmodifytime", now);
            dynObj.set("fattachmentpanel", dynamicObject.get("fattachmentpanel"));
            return dynObj;
        }).collect(Collectors.toList());
        save(attachList);
    }

    /**
     * 保存附件
     *
     * @param dynObj 附件实体
     */
    public void save(List<DynamicObject> dynObj) {
        // TX.required joins a running transaction or opens one. On any failure the transaction is
        // marked for rollback and the error is rethrown as a KDBizException that carries only the
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 根据方案id获取完整的文件路径url
     *
     * @param rpaIntegrationId 方案id
     */
    public String getExcelFileUrl(Long rpaIntegrationId) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME, "fextname, fFileId",
                new QFilter[]{new QFilter("fbilltype", "=", "eb_rpa_integration"),
                        new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))});
        // The extension is matched by suffix in lower case, so "XLSX" also matches. When several
        // rows match, only the first in query order is used.
        Optional<DynamicObject> excelFile = dynObj.stream().filter(e -> e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xls") || e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xlsx")).findFirst();
        if (excelFile.isPresent()) {
            DynamicObject dynamicObject = excelFile.get();
            String fFileId = dynamicObject.getString("fFileId");
            // A file id that already ends in .xls or .xlsx is returned as it is. Any other id is
            // resolved to a real path by the attachment file service.
            if (fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                return fFileId;
            }
            return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
        }
        // Thrown when no attachment has an xls or xlsx extension, which includes the case where
        // the integration has no attachments at all.
        throw new KDBizException(ResManager.loadKDString("方案无xls或xlsx附件，请上传附件后再进行操作。","RpaIntegrationAttachmentDao_0", "epm-eb-business"));
    }

    /**
     * 根据方案id获取完整的文件路径url
     *
     * @param rpaIntegrationId 方案id
     */
    public String getXmlFileUrl(Long rpaIntegrationId) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME, "fextname, fFileId",
                new QFilter[]{new QFilter("fbilltype", "=", "eb_rpa_integration"),
                        new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))});
        // Same lookup as getExcelFileUrl, here using the xml suffix for both the extension filter
        // and the returned-as-is check.
        Optional<DynamicObject> xmlFile = dynObj.stream().filter(e -> e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xml")).findFirst();
        if (xmlFile.isPresent()) {
            DynamicObject dynamicObject = xmlFile.get();
            String fFileId = dynamicObject.getString("fFileId");
            if (fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return fFileId;
            }
            return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
        }
        throw new KDBizException(ResManager.loadKDString("方案无xml附件，请上传附件后再进行操作。","RpaIntegrationAttachmentDao_1", "epm-eb-business"));
    }
}
