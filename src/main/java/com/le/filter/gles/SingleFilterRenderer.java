/*
 * Builds a three-stage pipeline: format, then beauty, then one filter slot. applyParams updates
 * the beauty level and swaps the slot for a new filter when leftName changes; rightName and blend
 * are not used.
 */
package com.le.filter.gles;

public final class SingleFilterRenderer extends FilterRenderer {
	private String currentName;
	private Filter currentFilter;
	
	public SingleFilterRenderer(String name, int width, int height, int textureId, int frameType) {
		super(name, width, height, textureId, frameType);
		
		// Must run before addFilter, since the base constructor leaves nativePtr at 0.
		nativePtr = FilterBridge.createrenderpipeline();
		
		Filter formatFilter = new Filter("FormatFilter");
		formatFilter.setIntParameter("tex0", textureId);
		formatFilter.setIntParameter("input_width", width);
		formatFilter.setIntParameter("input_height", height);
		formatFilter.setIntParameter("frame_type", 3);
		addFilter(formatFilter);
		
		beautyFilter = new Filter("DefaultFilter");
		addFilter(beautyFilter);
		
        currentName = "DefaultFilter";
		currentFilter = new Filter(currentName);
		addFilter(currentFilter);
		
		//connect filters
		formatFilter.connectTo(beautyFilter);
		beautyFilter.connectTo(currentFilter);
	}

	@Override
	protected final void applyParams(String leftName, String rightName, float blendParams, int beautyintensityrate) {
		setBeautyLevel(beautyintensityrate);

        // A null leftName keeps the current filter.
        if(leftName != null) {
            if(!leftName.equals(currentName)) {
            	Filter nextFilter = new Filter(leftName);
            	// The stored name changes only after the replace succeeds.
            	replaceFilter(currentFilter.getNativePtr(), nextFilter.getNativePtr());
            	currentFilter = nextFilter;
            	currentName = leftName;
            }
        }
	}
}
