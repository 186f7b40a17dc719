/*
 * Four public flags kept beside the inherited new-instance marker.
 */
package com.norvovio.core.ui;

public class FlaggedState extends NewInstanceState {

    public boolean visible, enabled, selected, expanded;

}
