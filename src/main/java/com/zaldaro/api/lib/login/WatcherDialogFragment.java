/*
 * Shared base for the login and register dialogs that maps a field's valid flag to the bg_valid or
 * bg_invalid drawable.
 */
package com.zaldaro.api.lib.login;

import org.obdarix.util.gui.AlertDialogWithWatcherFragment;

import unnamed.R;

public abstract class WatcherDialogFragment extends AlertDialogWithWatcherFragment
{
    public WatcherDialogFragment()
    {
    }

    @Override
    protected int getIconResId(boolean valid)
    {
        return valid?R.drawable.bg_valid:R.drawable.bg_invalid;
    }
}
