package com.le.utils.common;

/**
 * Helper held by a value range of the camera renderer.
 */
public final class RangeHelper {
}
