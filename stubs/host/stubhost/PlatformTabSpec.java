/*
 * Stand-in fix for the host, not app code: with PlatformTabHost, lets Android's own
 * TabHost.TabSpec code run instead of Robolectric 4.18.1's ShadowTabSpec, which keeps the
 * indicator to itself.
 */
package stubhost;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class PlatformTabSpec {
}
