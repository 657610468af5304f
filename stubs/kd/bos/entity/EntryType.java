// Stand-in for the host platform's type kd.bos.entity.EntryType.
package kd.bos.entity;

/** The type of an entry's rows. */
public class EntryType extends EntityType {


    public EntryType(String name) {
        super(name);
    }
}
