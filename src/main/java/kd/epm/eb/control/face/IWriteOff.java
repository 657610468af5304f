/*
 * Declares a write-off record with an id and number, and string arrays per bill that are added
 * from a DynamicObject or a bill number and read back by bill number.
 */
package kd.epm.eb.control.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWriteOff {

    void setId(Long id) ;

    Long getId();

    void setNumber(String number);

    String getNumber();

    Map<String, String[]> getBills();

    void addWriteOffByBill(DynamicObject bill);

    void addWriteOffByBill(String billNumber);

    String[] getWriteOffByBill(String billNumber);
}
