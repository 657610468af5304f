/*
 * Puts one read API over either a DynamicObject or a Map entry, so write-off code reads string,
 * long and decimal properties the same way from either source. The constructor keeps whichever
 * holder matches the argument's type. For any other argument, including null, both holders stay
 * null and every getter returns null. Map values pass through ObjectConverter to the requested
 * type.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public class WriteOffsObj {
    private DynamicObject bizObj = null;
    private Map<String, Object> writeoffEntry = null;

    public WriteOffsObj(Object entry){
        if(entry instanceof DynamicObject){
            this.bizObj = (DynamicObject) entry;
        }else if(entry instanceof Map){
            this.writeoffEntry = (Map<String, Object>) entry;
        }
    }
    public String getString(String prop){
        if(this.bizObj != null){
            return this.bizObj.getString(prop);
        } else if(this.writeoffEntry != null){
            return (String) ObjectConverter.convert(this.writeoffEntry.get(prop), String.class);
        }
        return null;
    }
    /**
     * Declared as Object although both branches produce a Long, so callers must cast the result.
     */
    public Object getLong(String prop){
        if(this.bizObj != null){
            return this.bizObj.getLong(prop);
        }else if(this.writeoffEntry != null){
            return ObjectConverter.convert(this.writeoffEntry.get(prop), Long.class);
        }
        return null;
    }

    public BigDecimal getBigDecimal(String prop){
        if(this.bizObj != null){
            return this.bizObj.getBigDecimal(prop);
        }else if(this.writeoffEntry != null){
            return (BigDecimal) ObjectConverter.convert(this.writeoffEntry.get(prop), BigDecimal.class);
        }
        return null;
    }
}
