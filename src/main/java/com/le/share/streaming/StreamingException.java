/*
 * IOException subtype that carries only a message.
 */
package com.le.share.streaming;

import java.io.IOException;

public final class StreamingException extends IOException {
    public StreamingException(String error) {
        super(error);
    }
}
