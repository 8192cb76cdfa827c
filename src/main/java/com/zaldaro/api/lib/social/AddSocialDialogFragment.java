/*
 * Shows a dialog listing the social networks the current user can still link, and drives the
 * linking through a child AddSocialFragment that shares the dialog's WebView. buildNetworkItems
 * starts from every network type, removes unsupported, removes VKontakte when its app is missing,
 * and removes the types already on the user's profile. The adapter reads the shared items field
 * directly. Tapping a row parses its tag back into a type and hands it to the child's
 * selectNetwork. When the child reports a linked account, the list is rebuilt so that network
 * disappears, and then the outer listener is told. Activity results go to the child first, and a
 * return of 0 closes the dialog.
 */
package com.zaldaro.api.lib.social;

import android.app.Activity;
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

import com.zaldaro.R;
import com.zaldaro.api.lib.base.dialogs.ListDialogItem;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.SocialNetwork.Type;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import unnamed.BundleUtils;
import unnamed.PackageUtils;
import unnamed.StoryService;

public class AddSocialDialogFragment extends DialogFragment {

	public static final String KEY_HEADER_TITLE = "HEADER_TITLE";

	public static final String KEY_ITEMS = "ITEMS";

	private AddSocialFragment.AddSocialListener listener;

	private ListView listView;

	private String headerTitle;

	private ArrayList<ListDialogItem> items;

	private AddSocialFragment socialFragment;

	/**
	 * Returns null instead of a dialog when no network is left to link, so callers must check
	 * before showing it. Items and listener are set on fields directly rather than through the
	 * arguments bundle.
	 */
	public static AddSocialDialogFragment newInstance(Context context, AddSocialFragment.AddSocialListener listener) {
		AddSocialDialogFragment result = null;

		ArrayList<ListDialogItem> items = buildNetworkItems(context);

		if (items.size() > 0) {
			result = new AddSocialDialogFragment();

			result.items = items;
			result.listener = listener;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar);

		headerTitle = getString(R.string.add_social_account);

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return result;
	}

	// Networks that are supported but not yet linked to the current user
	private static ArrayList<ListDialogItem> buildNetworkItems(Context context) {
		// EnumSet.allOf starts from every Type. unsupported is the value parseType gives for
		// unknown strings, so it is never offered as a row.
		Set<Type> networks = EnumSet.allOf(Type.class);
		networks.remove(Type.unsupported);
		if (!PackageUtils.isVkontakteInstalled(context)) {
			networks.remove(Type.vkontakte);
		}
		
		List<Type> existing = new ArrayList<SocialNetwork.Type>();

		ZaldaroUser user = StoryService.getInstance(context).getUser();
		// Each linked network's type string is parsed. Strings that parse to unsupported are
		// skipped, so they remove nothing from the set.
		for (SocialNetwork network : user.socialNetworks) {
			Type t = SocialNetwork.parseType(network.type);
			if (t != Type.unsupported) {
				existing.add(t);
			}
		}

		// For example, if the user has facebook linked, facebook is dropped here and every other
		// remaining type stays listed.
		networks.removeAll(existing);

		ArrayList<ListDialogItem> result = new ArrayList<ListDialogItem>();
		for (Type network : networks) {
			// Name and tag are both the enum's toString, so the click handler can parse the tag
			// straight back into a Type. Rows follow the enum's declaration order, which is the
			// EnumSet iteration order.
			result.add(new ListDialogItem(network.toString(), network.toString()));
		}

		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		BundleUtils.putString(outState, KEY_HEADER_TITLE, headerTitle);

		BundleUtils.putSerializable(outState, KEY_ITEMS, items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With a saved bundle, the title and items come from it; otherwise the values set in
		// newInstance and onCreate are kept.
		headerTitle = BundleUtils.getStringOrDefault(savedInstanceState, KEY_HEADER_TITLE, headerTitle);
		items = (ArrayList<ListDialogItem>) BundleUtils.restoreObject(savedInstanceState, KEY_ITEMS, items);

		View view = inflater.inflate(R.layout.fragment_dialog_add_social_account, container, false);

		// The child fragment is added only on first creation. After recreation the child manager
		// already holds it, so it is looked up by container id instead of being added a second
		// time.
		if (savedInstanceState == null) {
			socialFragment = AddSocialFragment.newInstance((WebView) view.findViewById(R.id.webview), new AddSocialFragment.AddSocialListener() {

				@Override
				public void onAccountAdded() {
					// Rebuilding from the user's networks drops the newly linked type, and
					// setupAdapter attaches a new adapter so the list shows the change.
					items = buildNetworkItems(getActivity());
					setupAdapter();

					if (listener != null) {
						listener.onAccountAdded();
					}
				}

				@Override
				public void onAddCancelled() {
					if (listener != null) {
						listener.onAddCancelled();
					}
				}
			});

			getChildFragmentManager().beginTransaction().add(R.id.social, socialFragment).commit();
		} else {
			socialFragment = (AddSocialFragment) getChildFragmentManager().findFragmentById(R.id.social);
		}

		((TextView) view.findViewById(R.id.header_text_view)).setText(headerTitle);

		listView = (ListView) view.findViewById(R.id.list_view);
		setupAdapter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the item's tag, which getView set on the row view.
				String tag = (String) view.getTag();
				Type network = SocialNetwork.parseType(tag);
				if (network != Type.unsupported) {
					socialFragment.selectNetwork(network);
				}
			}
		});

		((TextView) view.findViewById(R.id.cancel_text_view)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		return view;
	}

	/**
	 * A fresh adapter is attached on every call. Its count and rows come from the items field, not
	 * from the ArrayAdapter's own storage, so items must be assigned first.
	 */
	private void setupAdapter() {
		ZaldaroListDialogAdapter adapter = new ZaldaroListDialogAdapter(getActivity(), R.layout.dialog_social_account_list_item);

		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// For a retained fragment, clearing the dismiss message keeps the teardown of the view
		// from dismissing the dialog.
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child fragment sees every result first. A return of 0 dismisses this dialog; any
		// other value falls through to the default handling.
		if (socialFragment.handleActivityResult(getActivity(), requestCode, resultCode, data) == 0) {
			dismiss();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * getCount and getView read the outer items list. getView upper-cases the first letter of the
	 * name, so "facebook" shows as "Facebook"; an empty name would fail at charAt(0).
	 */
	class ZaldaroListDialogAdapter extends ArrayAdapter<String> {

		private int layoutRes;

		public ZaldaroListDialogAdapter(Context context, int layoutRes) {
			super(context, layoutRes);

			this.layoutRes = layoutRes;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListDialogItem item = items.get(position);

			String itemName = item.name;

			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(layoutRes, parent, false);
			}

			((TextView) convertView.findViewById(R.id.name_text_view)).setText(Character.toUpperCase(itemName.charAt(0))
					+ itemName.substring(1));

			convertView.setTag(item.tag);

			return convertView;
		}

	}

	public void dismissDialog() {
		dismiss();
	}

	private StoryService getSession() {
		return StoryService.getInstance(getActivity());
	}
}
