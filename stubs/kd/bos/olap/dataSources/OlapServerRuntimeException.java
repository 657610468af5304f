// Stand-in for the host platform's type kd.bos.olap.dataSources.OlapServerRuntimeException.
package kd.bos.olap.dataSources;

/** A failure of the multidimensional store while running a command. */
public class OlapServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }

    public OlapServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
