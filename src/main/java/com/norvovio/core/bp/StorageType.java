/*
 * The two places BikePathTileCache can keep tiles: external or internal storage.
 */
package com.norvovio.core.bp;

public enum StorageType {
    EXTERNAL, INTERNAL
}
