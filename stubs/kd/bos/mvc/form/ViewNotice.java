// Stand-in for the host platform's record of a notice a view was asked to show.
package kd.bos.mvc.form;

import java.io.Serializable;

/** One notice: its kind (tip, success, error, message) and its text. */
public class ViewNotice implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String kind;
    private final String message;

    public ViewNotice(String kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public String getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return kind + ": " + message;
    }
}
