/*
 * Static helpers shared by the encoders: a native RGBA to YUV420P conversion, an x264 switch, a
 * process-wide encoder mode, and a list of device-model substrings checked against Build.MODEL.
 */
package com.le.encoder;

import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class EncoderUtils {
    private static LinkedList<String> modelFilters;
    private static int encoderMode = 0;
    private static boolean x264Enabled = false;

    static {
        EncoderUtils.modelFilters = new LinkedList<String>();
    }

    private static native void convertrgba2yuv420p(final byte[] p0, final byte[] p1, final int p2, final int p3);

    /**
     * Hands the buffers' backing arrays to native code. TextureMovieEncoder sizes them as
     * width*height*4 bytes in and width*height*3/2 bytes out.
     */
    public static void convertRgbaToYuv(final ByteBuffer rgba, final ByteBuffer yuv, final int width, final int height) {
        convertrgba2yuv420p(rgba.array(), yuv.array(), width, height);
    }

    public static boolean isX264Enabled() {
        return EncoderUtils.x264Enabled;
    }

    public static void disableX264() {
        EncoderUtils.x264Enabled = false;
    }

    /**
     * Matching is a case-insensitive substring test, so the filter "x5" matches the model "vivo
     * X5L". An empty list returns false.
     */
    public static boolean isModelFiltered() {
        final String lowerCase = Build.MODEL.toLowerCase();
        Iterator<String> iterator = EncoderUtils.modelFilters.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return false;
            }
            final String s = iterator.next();
            if (lowerCase.contains(s.toLowerCase())) {
                return true;
            }
        }
    }

    public static void addModelFilter(final String s) {
        EncoderUtils.modelFilters.add(s);
    }

    public static void clearModelFilters() {
        EncoderUtils.modelFilters.clear();
    }

    /**
     * While the mode is 0, the default, TextureMovieEncoder drops every frame.
     */
    public static void setEncoderMode(int i) {
        EncoderUtils.encoderMode = i;
    }

    public static int getEncoderMode() {
        return EncoderUtils.encoderMode;
    }
}
