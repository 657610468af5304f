package kd.epm.eb.spread.template;

/**
 * Anything a template names by id and number: dimensions and members.
 */
public interface IBaseEntry {

    /**
     * Boxed, so an entry can have a null id.
     */
    Long getId();

    String getNumber();

    String getName();
}
