package com.nordedex.geneious.publicapi.runtime.config;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Keeps the runtime configuration's settings, as named string values, from one run of the
 * program to the next.
 */
public interface Persistency {

    /**
     * @return the value kept under the name, or null if there is none
     */
    @Nullable
    String get(String name);

    /**
     * Keeps a value under the name, replacing any value kept before; a null value removes it.
     *
     * @throws IOException if the value could not be kept
     */
    void put(String name, @Nullable String value) throws IOException;
}
