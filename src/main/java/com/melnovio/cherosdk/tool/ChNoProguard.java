package com.melnovio.cherosdk.tool;

/**
 * Marker for classes that are part of the SDK's public surface, so that a shrinker rule can keep
 * every class implementing it (and its members) under its original name.
 */
public interface ChNoProguard {
}
