/*
 * Dialog that offers a single "Remove" row for one social network. Tapping the row asks an
 * embedded RemoveSocialFragment to unlink the account, and removal or cancellation is forwarded to
 * the caller's RemoveListener. On first creation the child fragment is added into R.id.social with
 * the WebView from this dialog's layout; after recreation it is looked up again instead.
 * socialNetwork, the header title and the items survive recreation through the saved bundle.
 */
package com.zaldaro.api.lib.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.api.lib.base.dialogs.ListDialogItem;
import com.zaldaro.api.lib.domain.SocialNetwork;

import java.util.ArrayList;

import unnamed.BundleUtils;
import unnamed.R;

public class RemoveSocialDialogFragment extends DialogFragment {

    public static final String ITEMS_KEY = "ITEMS";
    public static final String HEADER_TITLE_KEY = "HEADER_TITLE";

    private static final String SOCIAL_NETWORK_KEY = "SOCIAL_NETWORK";

    /**
     * Set by newInstance; it is called after the child fragment reports a removal or a
     * cancellation.
     */
    public RemoveSocialFragment.RemoveListener listener;

    private String headerTitle;
    /**
     * Rebuilt in onCreate with one Remove row, then replaced in onCreateView by the saved list
     * when there is one.
     */
    private ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

    public SocialNetwork socialNetwork;

    private RemoveSocialFragment removeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, R.style.Theme_AppCompat_Light_NoActionBar);

        headerTitle = getString(R.string.account_remove_prompt);
        items.clear();
        // Saved state takes precedence over the value newInstance set. Whichever is used must be
        // non-null, since its type is read on the next line.
        socialNetwork = (SocialNetwork) BundleUtils.restoreObject(savedInstanceState, SOCIAL_NETWORK_KEY, socialNetwork);
        // Requires socialNetwork to be set by newInstance or the saved state. Its type becomes the row's tag.
        items.add(new ListDialogItem(getString(R.string.Remove), socialNetwork.type));
    }

    // prevent the awkward grey space
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the dialog's window as soon as the dialog is created,
        // before the fragment sets its content view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.putString(outState, HEADER_TITLE_KEY, headerTitle);
        BundleUtils.putSerializable(outState, ITEMS_KEY, items);
        BundleUtils.putSerializable(outState, SOCIAL_NETWORK_KEY, socialNetwork);
    }

    public static RemoveSocialDialogFragment newInstance(SocialNetwork socialNetwork, RemoveSocialFragment.RemoveListener listener) {
        RemoveSocialDialogFragment fragment = new RemoveSocialDialogFragment();
        fragment.socialNetwork = socialNetwork;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        headerTitle = BundleUtils.getStringOrDefault(savedInstanceState, HEADER_TITLE_KEY, headerTitle);
        // A restored list replaces the one built in onCreate; with no saved state the current
        // items are kept.
        items = (ArrayList<ListDialogItem>) BundleUtils.restoreObject(savedInstanceState, ITEMS_KEY, items);

        View view = inflater.inflate(R.layout.fragment_dialog_add_social_account, container, false);

        // Only a fresh dialog creates and adds the child. After recreation the fragment manager
        // has already restored it, so it is only looked up.
        if (savedInstanceState == null) {
            // Create the social fragment
            removeFragment = RemoveSocialFragment.newInstance((WebView) view.findViewById(R.id.webview), new RemoveSocialFragment.RemoveListener() {
                @Override
                public void onRemoved() {
                    if (listener != null) {
                        listener.onRemoved();
                    }
                    // dismissAllowingStateLoss still dismisses when the removal callback arrives
                    // after state has been saved, where plain dismiss would throw.
                    dismissAllowingStateLoss();
                }

                // A cancellation is reported but leaves the dialog open.
                @Override
                public void onCancelled() {
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.social, removeFragment).commit();
        } else {
            removeFragment = (RemoveSocialFragment) getChildFragmentManager().findFragmentById(R.id.social);
        }

        // Header text
        ((TextView) view.findViewById(R.id.header_text_view)).setText(headerTitle);

        ZaldaroListDialogAdapter adapter = new ZaldaroListDialogAdapter(getActivity(), R.layout.dialog_social_account_list_item);
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // There is only one row, so any click starts removal of socialNetwork.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                removeSelected();
            }
        });

        // Cancel text
        TextView cancelTextView = (TextView) view.findViewById(R.id.cancel_text_view);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed during a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the child fragment first. A return of 0 counts as cancellation and
        // dismisses the dialog; any other value passes the result to super.
        boolean cancelled = (0 == removeFragment.handleActivityResult(getActivity(), requestCode, resultCode, data));
        if (cancelled){
            dismiss();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void removeSelected() {
        removeFragment.removeFromNetwork(socialNetwork);
    }

    /**
     * The adapter is built with no data of its own: getCount and getView read the outer items list
     * directly.
     */
    class ZaldaroListDialogAdapter extends ArrayAdapter<String> {

        private int itemLayoutId;

        public ZaldaroListDialogAdapter(Context context, int resource) {
            super(context, resource);

            itemLayoutId = resource;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListDialogItem item = items.get(position);
            String title = item.name;

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(itemLayoutId, parent, false);
            }

            TextView titleTextView = (TextView) view.findViewById(R.id.name_text_view);
            // Only the first letter is uppercased, so "remove" shows as "Remove". An empty name
            // would throw at charAt(0).
            titleTextView.setText(Character.toUpperCase(title.charAt(0)) + title.substring(1));
            view.setTag(item.tag);

            return view;
        }
    }
}
