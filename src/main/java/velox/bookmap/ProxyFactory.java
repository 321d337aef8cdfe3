package velox.bookmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an object that comes from outside code (an add-on) in a proxy of one interface. Every call
 * is passed to the object; an exception it throws goes to the error handler, and when the handler
 * takes it over the caller gets the type's default value instead of the exception.
 */
public class ProxyFactory {

    /**
     * Receives an exception thrown by a proxied call, with the method and its arguments. Returns
     * true when the exception was taken over.
     */
    public interface ErrorHandler {
        boolean handleError(Throwable e, Method method, Object[] args);
    }

    /**
     * A callback that must be called a fixed number of times was called another number of times.
     */
    public static class WrongNumberOfCallsException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public WrongNumberOfCallsException(String message) {
            super(message);
        }
    }

    /**
     * A callback was called after the moment it was valid for.
     */
    public static class TooLateCallException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TooLateCallException(String message) {
            super(message);
        }
    }

    public static Object createProxy(Class<?> iface, Object target, ErrorHandler errorHandler) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (errorHandler.handleError(cause, method, args)) {
                    return defaultValue(method.getReturnType());
                }
                throw cause;
            }
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        } else if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return '\0';
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
