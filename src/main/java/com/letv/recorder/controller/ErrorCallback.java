/*
 * Receives an error message together with any extra values that go with it.
 */
package com.letv.recorder.controller;

public interface ErrorCallback {

	void onError(String errorMsg, Object... payload);

}
