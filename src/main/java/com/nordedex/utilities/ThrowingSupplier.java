package com.nordedex.utilities;

/**
 * Supplies a value, and may fail with a checked exception.
 *
 * @param <T> the type of the value
 * @param <E> the type of exception
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {

    /**
     * @throws E if it can't be supplied
     */
    T get() throws E;
}
