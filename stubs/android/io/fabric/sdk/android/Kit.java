// Stand-in for Fabric's Kit (the Fabric SDK is not served by any registry here): a plain marker type.
package io.fabric.sdk.android;

public abstract class Kit {
}
