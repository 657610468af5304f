// Stand-in for the host platform's type kd.bos.dataentity.TypesContainer: creates instances of classes.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + className, e);
        }
    }
}
