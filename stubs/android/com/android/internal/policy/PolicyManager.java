/*
 * Stand-in for the platform's hidden com.android.internal.policy.PolicyManager, which Android
 * dropped after 5.1 and the host here (SDK 35) lacks. ContextMenuRow makes its window through
 * makeNewWindow; as the platform's did, it returns a PhoneWindow for the context.
 */
package com.android.internal.policy;

import android.content.Context;
import android.view.Window;

public final class PolicyManager {

    public static Window makeNewWindow(Context context) {
        return new PhoneWindow(context);
    }
}
