package io.dcloud.common.adapter.util;

/**
 * Replacement for the host app runtime's PlatformUtil (not served): calls a method by reflection;
 * a class or method that is not there gives null.
 */
public class PlatformUtil {
    public static Object invokeMethod(String className, String methodName) {
        return invokeMethod(className, methodName, null, new Class[0], new Object[0]);
    }

    public static Object invokeMethod(String className, String methodName, Object instance, Class[] types, Object[] args) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(instance, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
