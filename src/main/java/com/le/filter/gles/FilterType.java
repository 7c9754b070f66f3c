package com.le.filter.gles;

/**
 * Four filter choices that FilterTypeNames maps to native filter names.
 */
public enum FilterType {
	DEFAULT,
	PEACE,
	ROMANTIC,
	WARM
}
