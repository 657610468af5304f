// Stand-in for the host platform's type kd.bos.olap.common.CommandTypes.
package kd.bos.olap.common;

/** The kind of action a metadata command carries out. */
public enum CommandTypes {
    create, alter, drop, select
}
