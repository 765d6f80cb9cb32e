package com.nordedex.core.services;

/**
 * Marker interface.
 */
public interface ServiceMarker {

}
