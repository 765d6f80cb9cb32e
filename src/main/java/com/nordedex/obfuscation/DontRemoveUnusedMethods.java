package com.nordedex.obfuscation;

/**
 * Marks a type whose methods must be kept when the program is shrunk, even those that nothing in the program calls,
 * because plugins or reflection call them.
 */
public interface DontRemoveUnusedMethods {
}
