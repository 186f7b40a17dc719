// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served): a kit that
// Fabric.with starts. The stand-in kits only log.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();

    /** Called by Fabric.with once for each kit it starts. */
    protected void onStarted() {
    }
}
