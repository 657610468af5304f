// Stand-in for the host platform's type kd.bos.coderule.api.ICodeRuleService.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Gives numbers of new objects by the code rule of their entity. */
public interface ICodeRuleService {

    /** Draws the next number (null when the entity has no code rule). */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** The number the next draw would give, without drawing it. */
    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
