// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served): a kit that
// Fabric.with keeps. The stand-in kits only log.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();
}
