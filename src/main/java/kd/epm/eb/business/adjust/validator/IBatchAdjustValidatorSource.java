/*
 * Batch data source that can also record an error against a given data entity.
 */
package kd.epm.eb.business.adjust.validator;

import kd.bos.entity.ExtendedDataEntity;

public interface IBatchAdjustValidatorSource extends IAdjustValidatorSource {

    void addErrorMessage(ExtendedDataEntity dataEntity, String content);
}
