package com.nordedex.core.marking;

/**
 * A marker interface without members.
 */
public interface Marker {

}
