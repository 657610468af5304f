// Stand-in for the host platform's type kd.bos.entity.format.FormatTypes.
package kd.bos.entity.format;

/** The kinds of values a user's format settings cover. */
public enum FormatTypes {
    Number, Currency, Date, Time
}
