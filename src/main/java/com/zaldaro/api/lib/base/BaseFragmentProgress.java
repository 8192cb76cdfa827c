package com.zaldaro.api.lib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zaldaro.login.LoginActivity;

import unnamed.ProgressDialogs;
import unnamed.StoryService;

/**
 * Fragment with one progress dialog at a time and access to the story service. A fragment that
 * needs a signed-in user sends the user to the login screen when nobody is signed in.
 */
public class BaseFragmentProgress extends Fragment {

    private static final String PROGRESS_TITLE_KEY = "com.zaldaro.PROGRESS_TITLE";
    private static final String PROGRESS_MESSAGE_KEY = "com.zaldaro.PROGRESS_MESSAGE";
    private static final String PROGRESS_CANCELABLE_KEY = "com.zaldaro.PROGRESS_CANCELABLE";

    protected Dialog progressDialog;
    private int progressTitle;
    private int progressMessage;
    private boolean progressCancelable;

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public StoryService getService() {
        return StoryService.getInstance(getActivity());
    }

    public StoryService getSocialService() {
        return getService();
    }

    /** Whether the fragment needs a signed-in user. */
    protected boolean isAuthenticationRequired() {
        return true;
    }

    protected boolean requiresSession() {
        return isAuthenticationRequired();
    }

    protected boolean requiresLogin() {
        return requiresSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The login screen itself is never sent to the login screen.
        if (requiresLogin() && !(activity instanceof LoginActivity) && !getService().randomKey()) {
            startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        }
    }

    public void showProgress(int title, int message) {
        showProgress(title, message, false);
    }

    /** Replaces the progress dialog shown, if any. */
    public void showProgress(int title, int message, boolean cancelable) {
        hideProgress();
        progressTitle = title;
        progressMessage = message;
        progressCancelable = cancelable;
        progressDialog = ProgressDialogs.createProgressDialog(getActivity(), title, message, cancelable);
        progressDialog.show();
    }

    public void showProgressDialog(int title, int message, boolean cancelable) {
        showProgress(title, message, cancelable);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void dismissProgress() {
        hideProgress();
    }

    /** A request has come back: its progress goes. */
    public void finishRequest() {
        hideProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (progressDialog != null) {
            outState.putInt(PROGRESS_TITLE_KEY, progressTitle);
            outState.putInt(PROGRESS_MESSAGE_KEY, progressMessage);
            outState.putBoolean(PROGRESS_CANCELABLE_KEY, progressCancelable);
        }
    }

    /** Shows again the progress that was up when the state was saved. */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(PROGRESS_TITLE_KEY)) {
            showProgress(savedInstanceState.getInt(PROGRESS_TITLE_KEY), savedInstanceState.getInt(PROGRESS_MESSAGE_KEY),
                    savedInstanceState.getBoolean(PROGRESS_CANCELABLE_KEY));
        }
    }

    @Override
    public void onDestroyView() {
        hideProgress();
        super.onDestroyView();
    }
}
