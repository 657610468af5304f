// Stand-in for the host platform's type kd.bos.mutex.DataMutex.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

/**
 * A mutex on one object's operation (entity, object number, operation): only one user holds it at
 * a time.
 */
public interface DataMutex extends Closeable {

    /** Takes the mutex for the current user; true when taken (or already held by this user). */
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    /** Releases the mutex; true when it was held. */
    boolean release(String dataObjId, String entityKey, String operationKey);

    /** Who holds a mutex of the object: "userid", "groupid", "entitykey", "operationkey", "lockedTime"; empty when none. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);
}
