// Stand-in for the host platform's type kd.bos.olap.metadata.MemberStorageTypes.
package kd.bos.olap.metadata;

/** How the cube keeps a member's values: stored cells, or computed when read. */
public enum MemberStorageTypes {
    Stored, DynamicCalc, DynamicCalcAndStore, LabelOnly, ShareData
}
