/*
 * Names the two pin modes, BIKE and DOCK, with no attached behaviour.
 */
package com.norvovio.core.shared;

public enum PinMode {
	BIKE,
	DOCK;
}
