/*
 * Int constants for load progress, checked only at compile time through the source-retained
 * @LoadStatus on int fields.
 */
package com.norvovio.core.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Load states of asynchronously loaded data.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface LoadStatus {
  int LOAD_STATUS_TODO = 0;
  int LOAD_STATUS_LOADING = 1;
  int LOAD_STATUS_DONE = 2;
  int LOAD_STATUS_ERROR = 4;
}
