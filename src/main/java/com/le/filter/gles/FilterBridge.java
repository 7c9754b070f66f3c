/*
 * Static natives build, fill, draw and release a render pipeline. An instance picks a single- or
 * dual-slot renderer from frameType and forwards dispose and draw to it.
 */
package com.le.filter.gles;

public class FilterBridge {

    public static native long createrenderpipeline();
    public static native void release(long renderer, boolean freeTextures);

    public static native void add(long renderer, long filter);
    public static native void replace(long renderer, long oldfilter, long newfilter);
    public static native int ondraw(long renderer, int texture, int width, int height);
    
    private FilterRenderer renderer = null;
    
	public FilterBridge(String name, int width, int height, int textureId, int frameType) {
		// an odd, non-zero frame type uses a single filter stage, anything else uses two blended stages
		if((frameType == 0) || (frameType & 1) == 0) {
			renderer = new DualFilterRenderer(name, width, height, textureId, frameType);
		} else {
			renderer = new SingleFilterRenderer(name, width, height, textureId, frameType);
		}
	}
	
	public final void dispose() {
		renderer.dispose();
	}

	public final int draw(String left, String right, float blend, int inputTexture, int beautify) {
		return renderer.draw(left, right, blend, inputTexture, beautify);
	}

}
