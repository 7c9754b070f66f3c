/*
 * Base renderer holding the frame size, texture and native pipeline handle. Subclasses create the
 * pipeline, add and connect filters, and override applyParams; draw runs applyParams and then the
 * native draw on the same handle. dispose releases the pipeline with its textures.
 */
package com.le.filter.gles;

public class FilterRenderer {
	protected String name;
	protected int width = 0;
	protected int height = 0;
	protected int textureId = 0;
	
	protected boolean beautyActive;
	protected Filter beautyFilter;
	
	/**
	 * 0 until a subclass constructor creates the pipeline, and 0 again after dispose.
	 */
	protected long nativePtr = 0;
	protected int frameType = 0;
	
	public FilterRenderer(String name, int width, int height, int textureId, int frameType) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.textureId = textureId;
		
		//beautification
		beautyActive = false;
		beautyFilter = null;
		
		this.frameType = frameType;
	}
	
	public final void replaceFilter(long oldFilter, long newFilter) {
		FilterBridge.replace(nativePtr, oldFilter, newFilter);
	}
	
	public final void dispose() {
		FilterBridge.release(nativePtr, true);
		nativePtr = 0;
	}
	
	public final void addFilter(Filter filter) {
		FilterBridge.add(nativePtr, filter.getNativePtr());
	}
	
	/**
	 * Parameters are applied before every draw.
	 */
	public final int draw(String left, String right, float blend, int inputTexture, int beautify) {
		applyParams(left, right, blend, beautify);
		return FilterBridge.ondraw(nativePtr, inputTexture, width, height);
	}
	
	/**
	 * Needs a non-null beautyFilter. Level 0 while active swaps back to DefaultFilter; 5 while
	 * inactive installs SkinBeautificationFilter at intensity 5; 7 while active only sets
	 * intensity; 0 while inactive, or any negative level, does nothing.
	 */
	protected final void setBeautyLevel(int beautyLevel) {
		if((beautyLevel == 0) && (beautyActive == true)) {
			Filter nextBeautyFilter = new Filter("DefaultFilter");
    		replaceFilter(beautyFilter.getNativePtr(), nextBeautyFilter.getNativePtr());
    		beautyFilter = nextBeautyFilter;
    		beautyActive = false;
		} else if(beautyLevel > 0) {
        	if(beautyActive == false) {
        		Filter beauty = new Filter("SkinBeautificationFilter");
        		beauty.setIntParameter("intensity", beautyLevel);
        		replaceFilter(beautyFilter.getNativePtr(), beauty.getNativePtr());
        		beautyFilter = beauty;
        		beautyActive = true;
        	} else {
        		beautyFilter.setIntParameter("intensity", beautyLevel);
        	}
        }
	}
	
	/**
	 * Throws so any subclass must override it before draw is called.
	 */
	protected void applyParams(String leftName, String rightName, float blendParams, int intensity) {
		throw new RuntimeException("should not reach here!");
	}
}
