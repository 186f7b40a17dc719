/*
 * Unchecked exception type that carries no message or fields of its own.
 */
package com.norvovio.core.bp;

public class BikePathException extends RuntimeException {
}
