/*
 * Builds a native render pipeline of five filters: a format stage feeds a beauty stage, which fans
 * out to a left and a right filter slot that both feed a wipe stage. The wipe stage's "percentage"
 * parameter mixes the two slots. Before each draw, applyParams updates the beauty stage, swaps
 * either slot for a new filter when its name changes, and sets the mix.
 */
package com.le.filter.gles;

public final class DualFilterRenderer extends FilterRenderer {
	private String leftName;
	private String rightName;
	private Filter leftFilter;
	private Filter rightFilter;
	private Filter wipeFilter;
	
	public DualFilterRenderer(String name, int width, int height, int textureId, int frameType) {
		super(name, width, height, textureId, frameType);
		
		// The base constructor leaves nativePtr at 0, so the pipeline must exist before the first
		// addFilter, which passes nativePtr to the native side.
		nativePtr = FilterBridge.createrenderpipeline();
		
		Filter formatFilter = new Filter("FormatFilter");
		formatFilter.setIntParameter("tex0", textureId);
		formatFilter.setIntParameter("input_width", width);
		formatFilter.setIntParameter("input_height", height);
		// frame_type is always set to 3 here, not to the frameType passed in.
		formatFilter.setIntParameter("frame_type", 3);
		addFilter(formatFilter);
		
		// The beauty stage starts as a DefaultFilter; setBeautyLevel later replaces it in place in
		// the pipeline.
		beautyFilter = new Filter("DefaultFilter");
		addFilter(beautyFilter);
		
		leftName = "DefaultFilter";
		leftFilter = new Filter(leftName);
		addFilter(leftFilter);
		
		rightName = "DefaultFilter";
		rightFilter = new Filter(rightName);
		addFilter(rightFilter);
		
		wipeFilter = new Filter("GLWipeFilter");
		wipeFilter.setFloatParameter("percentage", 1.0f);
		addFilter(wipeFilter);
		
		//connect filters
		formatFilter.connectTo(beautyFilter);
		beautyFilter.connectTo(leftFilter);
		beautyFilter.connectTo(rightFilter);
		
		leftFilter.connectTo(wipeFilter);
		rightFilter.connectTo(wipeFilter);
	}

	@Override
	protected final void applyParams(String leftName, String rightName, float blendParams, int beautyintensityrate) {
		setBeautyLevel(beautyintensityrate);
		
        // With blend exactly 0.0 the left slot is never swapped, and with exactly 1.0 the right
        // slot is not; any value in between swaps both when their names differ from the stored
        // ones.
        if((blendParams != 0.0f) && (leftName != null)) {
            if(!leftName.equals(this.leftName)) {
            	//Change filter
            	Filter nextLeftFilter = new Filter(leftName);
            	// The field and stored name change only after replace returns, so a failure here
            	// leaves the old filter and name in place.
            	replaceFilter(leftFilter.getNativePtr(), nextLeftFilter.getNativePtr());
            	leftFilter = nextLeftFilter;
            	this.leftName = leftName;
            }
        }
        
        if((blendParams != 1.0f) && (rightName != null)) {
            if(!rightName.equals(this.rightName)) {
            	Filter nextRightFilter = new Filter(rightName);
            	replaceFilter(rightFilter.getNativePtr(), nextRightFilter.getNativePtr());
            	rightFilter = nextRightFilter;
            	this.rightName = rightName;
            }
        }
                
        // The mix is set on every call, even when neither slot was swapped.
        wipeFilter.setFloatParameter("percentage", blendParams);
	}
}
