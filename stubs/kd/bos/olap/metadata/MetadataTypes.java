// Stand-in for the host platform's type kd.bos.olap.metadata.MetadataTypes.
package kd.bos.olap.metadata;

/** The kind of object a metadata command works on. */
public enum MetadataTypes {
    Cube, Dimension, Member, Measure
}
