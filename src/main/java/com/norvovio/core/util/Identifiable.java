/*
 * Exposes a numeric id that the CoreUtils id lookups compare.
 */
package com.norvovio.core.util;

public interface Identifiable {

    public abstract long getId();

}
