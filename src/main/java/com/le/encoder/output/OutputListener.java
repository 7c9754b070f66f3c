/*
 * Declares a public interface in this package that has no members.
 */
package com.le.encoder.output;

public interface OutputListener {
}
