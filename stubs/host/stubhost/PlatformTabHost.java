/*
 * Stand-in fix for the host, not app code: Robolectric 4.18.1's own ShadowTabHost adds each tab's
 * label to the TabHost itself instead of its TabWidget and never selects a tab, so a tabbed screen
 * shows only its last label. This empty shadow (listed in robolectric.properties) lets Android's
 * own TabHost code run, as on a device.
 */
package stubhost;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {
}
