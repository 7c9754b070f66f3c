/*
 * Wraps one native filter handle made from a filter name. Connection and parameter calls all pass
 * the handle through getNativePtr, which throws when it is 0, so a failed newfilter surfaces on
 * first use.
 */
package com.le.filter.gles;

public class Filter {

    public native long newfilter(String filter);
    private long nativePtr = 0;
    
    public native void connect(long filter1, long filter2);
    
    public native void setparameterint(long filterPtr, String name, int value);
    
    public native void setparameterfloat(long filterPtr, String name, float value);

    public Filter(String filterName) {
        nativePtr = newfilter(filterName);
    }
    
    public final long getNativePtr() {
    	// 0 means newfilter produced no handle.
    	if(nativePtr == 0) {
    		throw new RuntimeException("nativePtr null");
    	}
    	return this.nativePtr;
    }
    
    public final void connectTo(Filter filter) {
    	connect(getNativePtr(), filter.getNativePtr());
    }
    
    public final void setIntParameter(String name, int value) {
    	setparameterint(getNativePtr(), name, value);
    }
    
    public final void setFloatParameter(String name, float value) {
    	setparameterfloat(getNativePtr(), name, value);
    }
}
