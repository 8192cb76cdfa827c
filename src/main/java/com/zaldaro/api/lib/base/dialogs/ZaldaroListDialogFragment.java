/*
 * Shows a titled list of ListDialogItem rows and reports item taps, cancel taps and dismissal to a
 * listener. newInstance sets the title, items and listener directly on fields. onAttach then
 * replaces the listener with the host activity. onSaveInstanceState writes the title and items
 * into the bundle so onCreateView can restore them after the fragment is re-created. The inner
 * adapter reads the enclosing fragment's items, shows each name with its first letter upper-cased,
 * and tags each row with the item's tag, which the click handler passes back to onItemSelected.
 */
package com.zaldaro.api.lib.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.R;

import java.util.ArrayList;
import java.util.List;

public class ZaldaroListDialogFragment extends DialogFragment {
    public static final String HEADER_TITLE_KEY = "HEADER_TITLE";
    public static final String ITEMS_KEY = "ITEMS";
    protected ZaldaroListDialogListener listener;
    
    protected String title;
    protected List<ListDialogItem> items;
    /**
     * A subclass may swap this layout. Any replacement must still contain header_text_view,
     * list_view and cancel_text_view, since onCreateView looks all three up.
     */
    protected int layoutResId = R.layout.fragment_dialog_add_social_account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ZaldaroListDialogListener, or this cast throws
        // ClassCastException. It also replaces any listener passed to newInstance.
        this.listener = (ZaldaroListDialogListener)activity;
    }
    
    public interface ZaldaroListDialogListener {
        public void onItemSelected(String itemTag, ZaldaroListDialogFragment dialog);
        public void onCancel(ZaldaroListDialogFragment dialog);
        public void onDismissed(ZaldaroListDialogFragment dialog);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(HEADER_TITLE_KEY, this.title);
        // The cast requires items to be an ArrayList; any other List implementation throws
        // ClassCastException here. ListDialogItem is Parcelable, so the list can be stored in the
        // bundle.
        savedInstanceState.putParcelableArrayList(ITEMS_KEY, (ArrayList<ListDialogItem>)this.items);
    }
    
    /**
     * Values set here are plain fields, not fragment arguments. After re-creation, the title and
     * items come back only through onSaveInstanceState.
     */
    public static ZaldaroListDialogFragment newInstance(String title, List<ListDialogItem> items, ZaldaroListDialogListener listener) {
        ZaldaroListDialogFragment fragment = new ZaldaroListDialogFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A non-null bundle means the fragment was re-created. The saved title and items then
        // replace the field values.
        if(savedInstanceState != null) {
            this.title = savedInstanceState.getString(HEADER_TITLE_KEY);
            this.items = savedInstanceState.getParcelableArrayList(ITEMS_KEY);
        }
        View view = inflater.inflate(layoutResId, container, false);
        TextView headerTextView = (TextView) view.findViewById(R.id.header_text_view);
        headerTextView.setText(title);
        
        // The adapter is built with no data of its own. Its row count and row views come from this
        // fragment's items list.
        ZaldaroListDialogAdapter adapter = new ZaldaroListDialogAdapter(this.getActivity(), R.layout.dialog_social_account_list_item);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getView stores the item's tag on each row view. The listener therefore receives
                // that tag, not the item's name or position.
                String itemTag = (String)v.getTag();
                if(listener != null) {
                    // Selecting an item does not dismiss the dialog. Closing it is left to the
                    // listener.
                    listener.onItemSelected(itemTag, ZaldaroListDialogFragment.this);
                }
            }
        });
        
        TextView cancelTextView = ((TextView)view.findViewById(R.id.cancel_text_view));
        cancelTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // Cancel does not dismiss the dialog either. It only notifies the listener.
                    listener.onCancel(ZaldaroListDialogFragment.this);
                }                
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // a retained dialog drops its dismiss message before its view is destroyed
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after the base class has handled the dismissal. It fires on every dismissal,
        // however it was triggered.
        super.onDismiss(dialog);
        if(listener != null) {
            listener.onDismissed(this);
        }
    }
    
    /**
     * getCount and getView are overridden to read the enclosing fragment's items list instead of
     * the ArrayAdapter's own data.
     */
    public class ZaldaroListDialogAdapter extends ArrayAdapter<String> {
        private int itemLayout;
        public ZaldaroListDialogAdapter(Context context, int itemLayout) {
            super(context, itemLayout);
            this.itemLayout = itemLayout;
        }

        @Override
        public int getCount() {
            // items must be non-null while the list is shown, or this throws NullPointerException.
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ListDialogItem item = items.get(position);
            String name = item.name;
            // Inflates a new row only when the ListView offers no recycled view to reuse.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(itemLayout, parent, false);
            }
            TextView socialAccountTextView = (TextView) view
                    .findViewById(R.id.name_text_view);
            // For example, "twitter" becomes "Twitter". An empty name makes charAt(0) throw
            // StringIndexOutOfBoundsException.
            String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            socialAccountTextView.setText(capitalized);
            // The tag is set on every call, because a recycled view still carries the tag of the
            // row it showed before.
            view.setTag(item.tag);
            return view;
        }        
    }
}
