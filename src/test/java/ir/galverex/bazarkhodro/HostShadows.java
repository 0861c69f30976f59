/*
 * Registers shadows for TabHost and TabHost.TabSpec that override no method, so every call reaches
 * the real framework code. RealTabHost extends ShadowViewGroup, so TabHost keeps Robolectric's
 * usual view-group handling.
 */
package ir.galverex.bazarkhodro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows of the project's Robolectric host, listed in robolectric.properties for every run:
 * Robolectric's own TabHost shadow adds no tab views; these let TabHost run as on a device.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
