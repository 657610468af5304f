// Stand-in for the host platform's type kd.bos.entity.validate.ValidatePriority.
package kd.bos.entity.validate;

/** When a validator runs relative to the others. */
public enum ValidatePriority {
    First, Default, Last
}
