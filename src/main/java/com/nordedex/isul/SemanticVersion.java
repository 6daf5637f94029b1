/*
 * Lombok's @Value makes this a final, immutable value with getters and equality over all four
 * ints.
 */
package com.nordedex.isul;

import lombok.Value;

/**
 * A version as major.minor.patch plus a build number.
 */
@Value
public class SemanticVersion {
    int major;
    int minor;
    int patch;
    int build;
}
