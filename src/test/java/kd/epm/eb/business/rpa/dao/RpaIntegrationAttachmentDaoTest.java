/*
 * Writes two bos_attachment rows for integration 7101 through the DAO and copies them to 7102.
 * Lookups by integration id then find the copies until deleteAttachment removes them. Rows are
 * tied to an integration by fbilltype plus finterid, and finterid holds the id as a string, so the
 * helper converts it with String.valueOf.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RpaIntegrationAttachmentDaoTest {

    /**
     * The extension in fextname is what tells the two files apart: getExcelFileUrl is expected to
     * find the xlsx row and getXmlFileUrl the xml row.
     */
    private static DynamicObject attachment(long integrationId, String ext, String fileId) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        attachment.set("fbilltype", "eb_rpa_integration");
        attachment.set("finterid", String.valueOf(integrationId));
        attachment.set("fextname", ext);
        attachment.set("ffileid", fileId);
        attachment.set("fattachmentname", "mapping." + ext);
        return attachment;
    }

    @Test
    void copiedAttachmentsAreFoundUnderTheNewIntegrationAndDeletedWithIt() {
        RpaIntegrationAttachmentDao dao = RpaIntegrationAttachmentDao.getInstance();
        dao.save(Arrays.asList(attachment(7101L, "xlsx", "/files/map.xlsx"), attachment(7101L, "xml", "/files/map.xml")));

        dao.copyAttachment(7101L, 7102L);

        assertTrue(dao.checkAttachmentExisted(7102L));
        assertEquals("/files/map.xlsx", dao.getExcelFileUrl(7102L));
        assertEquals("/files/map.xml", dao.getXmlFileUrl(7102L));
        dao.deleteAttachment(Collections.singletonList(7102L));
        assertFalse(dao.checkAttachmentExisted(7102L));
        // Source attachments survive, so deletion is limited to the listed integration ids.
        assertTrue(dao.checkAttachmentExisted(7101L));
        // Once no Excel attachment exists for an integration, the URL lookup is expected to throw
        // KDBizException rather than return a value.
        assertThrows(KDBizException.class, () -> dao.getExcelFileUrl(7102L));
    }
}
