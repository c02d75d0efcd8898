/*
 * Holds compile-time release switches; with mission packs disabled, coreMode returns true for any
 * request, and permitsPackUse needs both flags.
 */
package org.calriro.core;

/** Release switches for the Core build. */
final class CoreReleaseScope {
    static final boolean MISSION_PACKS_ENABLED = false;
    static final boolean INTERNAL_EXPERIMENTS_ENABLED = false;

    private CoreReleaseScope() {}

    static boolean coreMode(boolean requested) { return !MISSION_PACKS_ENABLED || !requested; }
    static boolean permitsPackUse(boolean requested, boolean requires) { return requested && requires; }
}
