/*
 * Serializable holder for audio volume-gain settings. The defaults are a gain of 1.0 with gain
 * enabled, and the setters store values without checking them.
 */
package com.letv.recorder.bean;

import java.io.Serializable;

public class AudioParams implements Serializable {
    private float volumeGain = 1.0f;
    private boolean isEnableVolumeGain = true;

    public float getVolumeGain() {
        return volumeGain;
    }

    public void setVolumeGain(float volumeGain) {
        this.volumeGain = volumeGain;
    }

    public boolean isEnableVolumeGain() {
        return isEnableVolumeGain;
    }

    public void setEnableVolumeGain(boolean enableVolumeGain) {
        isEnableVolumeGain = enableVolumeGain;
    }

}
