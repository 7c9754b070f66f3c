/*
 * Declares the native entry points of an H.264 software encoder; h264_encoder_init returns a long
 * handle that each other call takes first.
 */
package com.le.encoder.sw;

public class X264Encoder {
	
	public static native long h264_encoder_init(int renderer, int width, int height, int bitrate);
	public static native void h264_encoder_stop(long nativePtr);
	public static native int h264_encoder_get_streaming(long nativePtr, byte[] stream);
	public static native int h264_encoder_set_yuv(long nativePtr, byte[] yuv, int width, int height);
	public static native int h264_get_yuv_buffer_state(long nativePtr);
}
