/*
 * Holds an alarm's duration in milliseconds and whether its notifications are on, on top of
 * FlaggedState.
 */
package com.norvovio.android.spotcycle;

import com.norvovio.core.ui.FlaggedState;

public class AlarmSettings extends FlaggedState {
    public long durationMillis;
    public boolean notificationsEnabled;
}
