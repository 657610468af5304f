// Stand-in for the host platform's type kd.bos.metadata.dao.MetaCategory.
package kd.bos.metadata.dao;

/** The kinds of design metadata. */
public enum MetaCategory {
    Form, Entity, App
}
