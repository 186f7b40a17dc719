/*
 * Maps each pending sync operation to a fixed int and back again. resolve(2) gives UpdatePending,
 * and an unknown value throws IllegalArgumentException.
 */
package com.norvovio.core.data;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Pending sync operation of an entity.
 */
@Deprecated
public enum SyncState {
  NothingPending(0),
  AddPending(1),
  UpdatePending(2),
  DeletePending(3)
  ;

  private static final Map<Integer, SyncState> sValues = new HashMap<>();
  private final int mValue;

  SyncState(int value) {
    mValue = value;
  }

  public int getValue() {
    return this.mValue;
  }

  public static SyncState resolve(int value) {
    final SyncState result = sValues.get(value);
    if (result == null) {
      throw new IllegalArgumentException("SyncState could not resolve enum instance for value: " + value);
    }
    return result;
  }

  static {
    // This runs after the constants and sValues exist, because enum constants are created first
    // and static fields then initialize in textual order.
    for (SyncState newEnum : EnumSet.allOf(SyncState.class)) {
      sValues.put(newEnum.getValue(), newEnum);
    }
  }
}
