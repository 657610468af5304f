// Stand-in for the host platform's formatter of one format type.
package kd.bos.entity.format;

import java.text.Format;

/** Gives the java.text.Format for a user's format settings. */
public interface IFormatter {
    Format getFormat(FormatObject formatObject);
}
