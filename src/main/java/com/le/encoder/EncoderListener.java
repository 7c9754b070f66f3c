package com.le.encoder;

/**
 * This listener is used to listening the encoder events
 *
 * */
public interface EncoderListener {
    /**
     * Encoding callback
     * @param encoderEventId ID of the encoding event
     * */
    void onEncoderEvent(int encoderEventId);
}
