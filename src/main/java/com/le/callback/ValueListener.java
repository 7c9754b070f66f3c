package com.le.callback;

/**
 * Receives a value, such as an error code of the camera renderer.
 */
public interface ValueListener {
    void onValue(int value);
}
