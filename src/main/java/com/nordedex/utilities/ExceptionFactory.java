package com.nordedex.utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates exceptions of a class chosen by a caller, through whichever of the usual constructors the class has:
 * (String message, Throwable cause), (String message) or (Throwable cause).
 */
public final class ExceptionFactory {

    private ExceptionFactory() {
    }

    /**
     * @return true if {@link #create} can create exceptions of the class
     */
    public static <T extends Throwable> boolean canCreate(Class<T> exceptionClass) {
        // Checks the same three constructors as create, so true means create will find one.
        return findConstructor(exceptionClass, String.class, Throwable.class) != null
                || findConstructor(exceptionClass, String.class) != null
                || findConstructor(exceptionClass, Throwable.class) != null;
    }

    /**
     * @param exceptionClass the class of the exception
     * @param message        the exception's message, used unless the class only takes a cause
     * @param cause          the exception's cause
     * @return the new exception
     * @throws IllegalArgumentException if the class has none of the constructors or can't be instantiated
     */
    public static <T extends Throwable> T create(Class<T> exceptionClass, String message, Throwable cause) {
        try {
            // Preferred because it sets both the message and the cause in one step.
            Constructor<T> constructor = findConstructor(exceptionClass, String.class, Throwable.class);
            if (constructor != null) {
                return constructor.newInstance(message, cause);
            }
            constructor = findConstructor(exceptionClass, String.class);
            if (constructor != null) {
                T exception = constructor.newInstance(message);
                // Throwable.initCause throws IllegalStateException if the constructor has already
                // set a cause.
                exception.initCause(cause);
                return exception;
            }
            constructor = findConstructor(exceptionClass, Throwable.class);
            if (constructor != null) {
                // The message argument is dropped here; only the cause reaches the new exception.
                return constructor.newInstance(cause);
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create an exception of " + exceptionClass, e);
        }
        // Reached only when the class has none of the three constructors.
        throw new IllegalArgumentException(exceptionClass + " needs a constructor taking (String, Throwable), (String) or (Throwable)");
    }

    private static <T> Constructor<T> findConstructor(Class<T> type, Class<?>... parameterTypes) {
        try {
            // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
            // newInstance call them.
            Constructor<T> constructor = type.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
