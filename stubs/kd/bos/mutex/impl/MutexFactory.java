// Stand-in for the host platform's type kd.bos.mutex.impl.MutexFactory.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

/** Makes data mutexes; all of them share the locks of this process. */
public class MutexFactory {

    /** entity|object|operation to the lock's info */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex createDataMutex() {
        return new LocalDataMutex();
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "|" + dataObjId + "|" + operationKey;
    }

    private static String currentUser() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.getUserId();
    }

    private static final class LocalDataMutex implements DataMutex {

        private boolean closed;

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("data mutex is closed");
            }
        }

        @Override
        public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
            checkOpen();
            String user = currentUser();
            synchronized (LOCKS) {
                String k = key(dataObjId, entityKey, operationKey);
                Map<String, String> held = LOCKS.get(k);
                if (held != null) {
                    // A lock already on this key is granted again only to the user holding it;
                    // with no request context the user is null and the call returns false.
                    return user != null && user.equals(held.get("userid"));
                }
                // Strict mode refuses when another user holds any operation's lock on the same
                // entity and object; a null user counts as another user.
                if (isStrict) {
                    for (Map.Entry<String, Map<String, String>> e : LOCKS.entrySet()) {
                        Map<String, String> other = e.getValue();
                        if (entityKey.equals(other.get("entitykey")) && dataObjId.equals(other.get("dataobjid"))
                                && (user == null || !user.equals(other.get("userid")))) {
                            return false;
                        }
                    }
                }
                Map<String, String> info = new LinkedHashMap<>();
                info.put("userid", user);
                info.put("groupid", groupId);
                info.put("entitykey", entityKey);
                info.put("dataobjid", dataObjId);
                info.put("operationkey", operationKey);
                info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
                LOCKS.put(k, info);
                return true;
            }
        }

        @Override
        public boolean release(String dataObjId, String entityKey, String operationKey) {
            checkOpen();
            synchronized (LOCKS) {
                return LOCKS.remove(key(dataObjId, entityKey, operationKey)) != null;
            }
        }

        @Override
        public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
            checkOpen();
            synchronized (LOCKS) {
                for (Map<String, String> info : LOCKS.values()) {
                    if (entityKey.equals(info.get("entitykey")) && dataObjId.equals(info.get("dataobjid"))
                            && (groupId == null || groupId.equals(info.get("groupid")))) {
                        return new LinkedHashMap<>(info);
                    }
                }
                return new LinkedHashMap<>();
            }
        }

        @Override
        public void close() {
            // the locks live in the factory and outlast this handle
            closed = true;
        }
    }
}
