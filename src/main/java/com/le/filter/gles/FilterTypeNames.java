/*
 * Maps each FilterType to the name string given to Filter; a null type makes the switch throw
 * NullPointerException.
 */
package com.le.filter.gles;

public final class FilterTypeNames {
	
	public static String getName(FilterType type) {
		String result = null;
		
		switch(type) {
		case DEFAULT:
			result = "DefaultFilter";
			break;
			
		case PEACE:
			result = "PeaceFilter";
			break;
			
		case ROMANTIC:
			result = "RomanticFilter";
			break;
			
		case WARM:
			result = "WarmFilter";
			break;
			
		// None of the four values land here; result stays null.
		default:
			break;
		}
		
		return result;
	}
}
