/*
 * Holds width, height, frame rate and bitrate. isSameAs compares all four and is false for null,
 * and copy and clone both return a new instance with the same values.
 */
package com.le.share.streaming;

public final class VideoFormat
{
	/**
	 * 176x144 at 20 fps and 500000 bps, shown by toString as 500 kbps.
	 */
	public static final VideoFormat DEFAULT_PROFILE = new VideoFormat(176, 144, 20, 500000);
    public int fps = 0;
    public int bitrate = 0;
    public int width = 0;
    public int height = 0;
    
    public VideoFormat() {
    }
    
    private VideoFormat(int width, int height, int fps, int bitrate)
    {
        this.fps = fps;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
    
    public final boolean isSameAs(VideoFormat videoprofile)
    {
        boolean result = false;
        if(videoprofile != null)
        	result = (((videoprofile.width == width) & (videoprofile.height == height)) & ((videoprofile.fps == fps) & (videoprofile.bitrate == bitrate)));
        return result;
    }
    
    public final VideoFormat copy()
    {
        return new VideoFormat(width, height, fps, bitrate);
    }
    
    @Override
    public final String toString() {
        return new StringBuilder(String.valueOf(width)).append("x").append(height).append(" px, ")
        		.append(fps).append(" fps, ")
        		.append(bitrate / 1000).append(" kbps").toString();
    }
    
    @Override
    public final Object clone()
    {
        return copy();
     }
}
