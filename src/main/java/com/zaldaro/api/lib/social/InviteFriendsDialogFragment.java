/*
 * Shows a dialog of invite channels (email, SMS, Facebook, Twitter, Tumblr, and VKontakte when its
 * app is installed) and sends an invitation through the one tapped. Each row carries a TAG_
 * constant as its view tag. inviteVia maps that tag either to an email or SMS intent built here,
 * or to the child InviteSocialFragment, which shares the dialog's WebView. Items and header are
 * built in onCreate, saved as a parcelable list, and restored in onCreateView. Invite errors from
 * the child appear in an alert, while success and cancel do nothing. Activity results go to the
 * child first, and a return of 0 dismisses the dialog.
 */
package com.zaldaro.api.lib.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.zaldaro.api.lib.domain.SocialNetwork.Type;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsHelper;
import unnamed.PackageUtils;
import unnamed.StringUtils;
import unnamed.StoryService;

public class InviteFriendsDialogFragment extends DialogFragment {
	/**
	 * Internal identifiers set as row tags and matched in inviteVia; they are never shown to the
	 * user.
	 */
	protected static final String TAG_EMAIL = "INVITE_FRIENDS_EMAIL_TAG";
	protected static final String TAG_SMS = "INVITE_FRIENDS_SMS_TAG";
	protected static final String TAG_FACEBOOK = "INVITE_FRIENDS_FACEBOOK_TAG";
	protected static final String TAG_TWITTER = "INVITE_FRIENDS_TWITTER_TAG";
	protected static final String TAG_TUMBLR = "INVITE_FRIENDS_TUMBLR_TAG";
	protected static final String TAG_VKONTAKTE = "INVITE_FRIENDS_VKONTAKTE_TAG";

	public static final String KEY_HEADER_TITLE = "HEADER_TITLE";
	public static final String KEY_ITEMS = "ITEMS";
	private String headerTitle;
	private List<ListDialogItem> items;

	private InviteSocialFragment socialFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar);

		headerTitle = getString(R.string.invite_friends_with);
		// The order of these adds is the row order.
		items = new ArrayList<ListDialogItem>();
		items.add(new ListDialogItem(getString(R.string.email), TAG_EMAIL));
		items.add(new ListDialogItem(getString(R.string.sms), TAG_SMS));
		items.add(new ListDialogItem(getString(R.string.facebook), TAG_FACEBOOK));
		items.add(new ListDialogItem(getString(R.string.twitter), TAG_TWITTER));
		items.add(new ListDialogItem(getString(R.string.tumblr), TAG_TUMBLR));
		if (PackageUtils.isVkontakteInstalled(getActivity())) {
			items.add(new ListDialogItem(getString(R.string.vkontakte), TAG_VKONTAKTE));
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (socialFragment.handleActivityResult(getActivity(), requestCode, resultCode, data) == 0) {
			dismiss();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_HEADER_TITLE, headerTitle);
		// The cast holds because items is built as an ArrayList; ListDialogItem must be Parcelable
		// to be stored this way.
		outState.putParcelableArrayList(KEY_ITEMS, (ArrayList<? extends Parcelable>) items);
	}

	public static InviteFriendsDialogFragment newInstance() {
		return new InviteFriendsDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without saved state, the title and items built in onCreate are kept.
		if (savedInstanceState != null) {
			headerTitle = savedInstanceState.getString(KEY_HEADER_TITLE);
			items = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
		}

		View view = inflater.inflate(R.layout.fragment_dialog_add_social_account, container, false);

		// The child fragment is added only on first creation; after recreation the existing one is
		// found by container id.
		if (savedInstanceState == null) {
			socialFragment = InviteSocialFragment.newInstance((WebView) view.findViewById(R.id.webview), new InviteSocialFragment.InviteListener() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onError(String error) {
					// The alert title is the localized failure text and its message is the child's
					// error string. The close button only dismisses the alert.
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.invite_failed)).setMessage(error)
							.setPositiveButton(R.string.close, null).show();
				}

				@Override
				public void onCancelled() {
				}
			});

			getChildFragmentManager().beginTransaction().add(R.id.social, socialFragment).commit();
		} else {
			socialFragment = (InviteSocialFragment) getChildFragmentManager().findFragmentById(R.id.social);
		}

		((TextView) view.findViewById(R.id.header_text_view)).setText(headerTitle);

		InviteFriendsDialogFragment.ZaldaroListDialogAdapter adapter = new InviteFriendsDialogFragment.ZaldaroListDialogAdapter(getActivity(),
				R.layout.dialog_social_account_list_item);

		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the TAG_ constant that getView set on this row.
				String tag = (String) view.getTag();
				inviteVia(tag);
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

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * A tag matching none of the constants does nothing.
	 */
	public void inviteVia(String tag) {
		if (tag.equals(TAG_EMAIL)) {
			sendEmailInvite();
		} else if (tag.equals(TAG_SMS)) {
			sendSmsInvite();
		} else if (tag.equals(TAG_FACEBOOK)) {
			socialFragment.inviteWith(getActivity(), Type.facebook);
		} else if (tag.equals(TAG_TWITTER)) {
			socialFragment.inviteWith(getActivity(), Type.twitter);
		} else if (tag.equals(TAG_TUMBLR)) {
			socialFragment.inviteWith(getActivity(), Type.tumblr);
		} else if (tag.equals(TAG_VKONTAKTE)) {
			socialFragment.inviteWith(getActivity(), Type.vkontakte);
		}
	}

	/**
	 * Same scheme as the add-account dialog's adapter: count and rows come from the items field,
	 * and the first letter of each name is upper-cased.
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

	/**
	 * Builds a mailto URI with a URL-encoded subject and body and an empty recipient, so the user
	 * chooses who to send to. The username part is blank when there is no user or no username.
	 */
	private void sendEmailInvite() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		ZaldaroUser user = StoryService.getInstance(getActivity()).getUser();
		String message = "Join me, " + (user == null || user.username == null ? "" : user.username)
				+ ", on my favorite new app \u2013 Roamly: http://www.roamly.example.";

		String uriString = "mailto:?subject=" + StringUtils.urlEncode("Roamly invitation") + "&body=" + StringUtils.urlEncode(message) + "&to=";
		intent.setData(Uri.parse(uriString));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// With no mail app installed, the error is only logged, and the user sees nothing.
			AnalyticsHelper.logError("", "no mail application: " + ex);
		}
	}

	/**
	 * The sms: URI has no number, so the user picks recipients in the SMS app. The text goes in
	 * the sms_body extra, using the same message and username rule as email.
	 */
	private void sendSmsInvite() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"));
		ZaldaroUser user = StoryService.getInstance(getActivity()).getUser();
		String message = "Join me, " + (user == null || user.username == null ? "" : user.username)
				+ ", on my favorite new app \u2013 Roamly: http://www.roamly.example.";

		intent.putExtra("sms_body", message);

		startActivity(intent);
	}
}
