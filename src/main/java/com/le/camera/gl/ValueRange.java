/*
 * Holds range state for a CameraRenderer: a RangeHelper, a fixed 100 by 100 size, a progress
 * starting at zero, and float minimum and maximum bounds set at construction.
 */
package com.le.camera.gl;

import com.le.utils.common.RangeHelper;

final class ValueRange {
    
    private RangeHelper helper;

    private final int width;

    private final int height;

    private int progress;

    private float minValue;

    private float maxValue;

    final CameraRenderer renderer;

    private ValueRange(final CameraRenderer renderer) {
        this.renderer = renderer;
        this.helper = new RangeHelper();
        this.width = 100;
        this.height = 100;
        this.progress = 0;
        this.minValue = -2.1474836E9f;
        this.maxValue = 2.1474836E9f;
    }

    /**
     * The byte argument is ignored. This constructor only gives package code a way to reach the
     * private constructor.
     */
    ValueRange(final CameraRenderer cameraRenderer, final byte b) {
        this(cameraRenderer);
    }
}
