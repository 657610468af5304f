// Stand-in for the host platform's type kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service by
// cloud, app and name. Services are registered in-process; one not registered is looked up in the classpath's
// services.properties (lines "cloud.app.ServiceName=fully.qualified.Class"), then in the stand-ins' own list
// outside-services.properties (other products' services, from stubs/), made once and kept. The call finds
// the public method by name and argument count and invokes it.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    protected DispatchServiceHelper() {
    }

    private static String key(String cloud, String app, String service) {
        return cloud + "/" + app + "/" + service;
    }

    /** Registers the object serving cloud/app/service. */
    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(key(cloud, app, service), impl);
    }

    public static void unregister(String cloud, String app, String service) {
        SERVICES.remove(key(cloud, app, service));
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(key(cloud, app, service));
        if (impl == null) {
            impl = fromServiceList(cloud, app, service);
        }
        if (impl == null) {
            throw new KDBizException(new ErrorCode("service.notFound", "service not registered: " + key(cloud, app, service)));
        }
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == params.length && accepts(m, params)) {
                try {
                    return m.invoke(impl, params);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDBizException(t, new ErrorCode("service.failed", String.valueOf(t.getMessage())));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e, new ErrorCode("service.failed", e.getMessage()));
                }
            }
        }
        throw new KDBizException(new ErrorCode("service.methodNotFound",
                "no method " + method + " with " + params.length + " arguments on " + key(cloud, app, service)));
    }

    /** The service named in services.properties, made once by its public no-arg constructor. */
    private static synchronized Object fromServiceList(String cloud, String app, String service) {
        Object impl = SERVICES.get(key(cloud, app, service));
        if (impl != null) {
            return impl;
        }
        String className = null;
        for (String list : new String[]{"/services.properties", "/outside-services.properties"}) {
            try (InputStream in = DispatchServiceHelper.class.getResourceAsStream(list)) {
                if (in == null) {
                    continue;
                }
                Properties props = new Properties();
                props.load(in);
                className = props.getProperty(cloud + "." + app + "." + service);
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("service.notFound", e.getMessage()));
            }
            if (className != null) {
                break;
            }
        }
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        impl = instantiate(className.trim());
        SERVICES.put(key(cloud, app, service), impl);
        return impl;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("service.notFound", "cannot make " + className + ": " + e));
        }
    }

    private static boolean accepts(Method m, Object[] params) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !wrap(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
