package com.nordedex.obfuscation;

/**
 * Marks a type whose method names must be kept when the program is obfuscated, because they are called by name
 * (by reflection or from plugins).
 */
public interface DontObfuscateMethodNames {
}
