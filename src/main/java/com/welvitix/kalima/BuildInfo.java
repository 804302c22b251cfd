/*
 * Constant strings; MainActivity prints BUILT in its footer as the build stamp.
 */
package com.welvitix.kalima;

/** بصمة البناء. */
public final class BuildInfo {
    public static final String MARK  = "WELVITIX_BUILD_INFO";
    public static final String BUILT = "2026-12-10 21:18";
}
