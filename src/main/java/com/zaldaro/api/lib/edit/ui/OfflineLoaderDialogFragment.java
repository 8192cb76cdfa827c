/*
 * Shows a progress dialog that cannot be cancelled by back or an outside touch while a FileLoader
 * fetches a set of string pairs, then reports the end by broadcast. onCreateView reads the file
 * set and tag, possibly from saved state, and starts a new loader. onDestroyView and the Cancel
 * button interrupt that loader and wait for it to end. Each loader callback is passed to the UI
 * thread through runOnUiThread. At 100 percent the fragment broadcasts ACTION_LOADING_COMPLETE,
 * carrying the tag when one is set, and dismisses itself.
 */
package com.zaldaro.api.lib.edit.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;

import unnamed.BundleUtils;
import unnamed.FileLoader;
import unnamed.R;

public class OfflineLoaderDialogFragment extends DialogFragment implements FileLoader.ProgressCallback
{
    /**
     * Action of the completion broadcast. The tag, when set, travels in the "TAG" extra.
     */
    public static final String ACTION_LOADING_COMPLETE = "com.zaldaro.LOADING_COMPLETE";
    private static final String TAG_KEY = "TAG";
    private static final String FILES_KEY = "com.zaldaro.FILES";
    TextView progressText;
    ProgressBar progressBar;
    String tag;
    protected String dialogTag = "DOWNLOAD_DIALOG_FRAGMENT_TAG";
    Handler handler = new Handler();
    protected FileLoader loader = null;
    /**
     * Set of string pairs handed to FileLoader. When it is null, onCreateView starts no load.
     */
    HashSet<Pair<String, String>> files = new HashSet<>();

    public OfflineLoaderDialogFragment()
    {
    }

    /**
     * Same as the two-argument form, plus a tag that is echoed in the completion broadcast.
     */
    public static OfflineLoaderDialogFragment newInstance(Context context, HashSet<Pair<String, String>> files, String tag)
    {
        OfflineLoaderDialogFragment loader = newInstance(context, files);
        loader.tag = tag;
        return loader;
    }

    /**
     * Keeps the caller's set itself, not a copy. Retaining the instance keeps files and tag across
     * configuration changes. setCancelable(false) means only Cancel or completion closes the
     * dialog.
     */
    public static OfflineLoaderDialogFragment newInstance(Context context, HashSet<Pair<String, String>> files)
    {
        OfflineLoaderDialogFragment frag = new OfflineLoaderDialogFragment();
        frag.files = files;
        frag.setRetainInstance(true);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(0, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 1 = Window.FEATURE_NO_TITLE
        dialog.getWindow().requestFeature(1);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_offline_loader, container, false);
        // The current field values are passed as the defaults, so they stay when the bundle is
        // null or has no entry.
        this.files = (HashSet)BundleUtils.restoreObject(savedInstanceState, "com.zaldaro.FILES", this.files);
        this.tag = BundleUtils.getStringOrDefault(savedInstanceState, "TAG", this.tag);
        this.getDialog().setTitle(R.string.checking_offline_content);
        this.setupCancelButton(view);
        this.progressBar = (ProgressBar)view.findViewById(R.id.total_progress);
        this.progressText = (TextView)view.findViewById(R.id.progress_text_view);
        // Runs for every new view. When the view is rebuilt, for example on rotation with the
        // instance retained, loading starts over from the beginning, because onDestroyView stopped
        // the old loader.
        if(this.files != null)
        {
            this.startLoading();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        BundleUtils.putSerializable(outState, "com.zaldaro.FILES", this.files);
        BundleUtils.putString(outState, "TAG", this.tag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        this.cancelLoading();
        super.onDestroyView();
    }

    private void setupCancelButton(View view)
    {
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OfflineLoaderDialogFragment.this.cancelLoading();
                OfflineLoaderDialogFragment.this.dismiss();
            }
        });
    }

    void startLoading()
    {
        // Stops any loader still running, so only one thread reports to this fragment.
        this.cancelLoading();
        this.loader = new FileLoader(this.getActivity(), this.files, this, this.tag);
        this.loader.start();
    }

    /**
     * interrupt asks the thread to stop, and join blocks the caller, here the UI thread, until the
     * thread has finished. An interrupt of the waiting thread is swallowed, and the field is
     * cleared either way.
     */
    private void cancelLoading()
    {
        if(this.loader != null)
        {
            this.loader.interrupt();

            try
            {
                this.loader.join();
            } catch(InterruptedException e)
            {
            }

            this.loader = null;
        }

    }

    @Override
    public void onProgress(final int progress) throws InterruptedException
    {
        // getActivity is null once the fragment is detached, and updates arriving then are
        // dropped.
        FragmentActivity activity = this.getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any exception thrown in this update ends it silently instead of reaching the
                    // UI thread's handler.
                    try
                    {
                        OfflineLoaderDialogFragment.this.progressBar.setProgress(progress);
                        OfflineLoaderDialogFragment.this.progressText.setText(progress + "%");
                        // progress is read as a percentage. Only exactly 100 ends the load; 99
                        // only moves the bar.
                        if(100 == progress)
                        {
                            Intent intent = new Intent("com.zaldaro.LOADING_COMPLETE");
                            if(OfflineLoaderDialogFragment.this.tag != null)
                            {
                                intent.putExtra("TAG", OfflineLoaderDialogFragment.this.tag);
                            }

                            // Read again because the activity may have gone between posting this
                            // task and running it.
                            FragmentActivity currentActivity = OfflineLoaderDialogFragment.this.getActivity();
                            if(currentActivity != null)
                            {
                                currentActivity.sendBroadcast(intent);
                            }

                            // dismissAllowingStateLoss lets the dialog close even after the
                            // activity has saved its state, where a plain dismiss would throw.
                            OfflineLoaderDialogFragment.this.dismissAllowingStateLoss();
                        }
                    } catch(Exception e)
                    {
                    }

                }
            });
        }

    }

    @Override
    public void onRetry() throws InterruptedException
    {
        FragmentActivity activity = this.getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

    }

    @Override
    public void onDownloadProgress(long completed, long total) throws InterruptedException
    {
        FragmentActivity activity = this.getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

    }
}
