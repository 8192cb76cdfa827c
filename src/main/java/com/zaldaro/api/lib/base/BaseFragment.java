package com.zaldaro.api.lib.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Fragment whose progress is a MyDialogFragment that subclasses show and dismiss themselves.
 */
public class BaseFragment extends Fragment {

    protected MyDialogFragment progressDialog;

    public FragmentActivity getHostActivity() {
        return getActivity();
    }
}
