/*
 * Presents the share buttons for one story passed in the intent and forwards each click to a
 * ShareSocialFragment it creates or reattaches. It reacts to the fragment's outcome: a toast and
 * finish on success, an error dialog that keeps the screen open, or a cancelled result on cancel.
 * VK and SMS buttons are hidden when the VK app is missing or the SIM is not ready.
 */
package com.zaldaro.api.lib.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.io.InvalidClassException;

import org.obdarix.util.catcher.CrashCatcherActivity;

import unnamed.BundleUtils;
import unnamed.PackageUtils;
import unnamed.R;

public class SharingActivity extends BaseActivity implements ShareSocialFragment.ShareCallback {
	public static final String STORY_EXTRA = "com.zaldaro.STORY";
	public static final String USER_EXTRA = "com.zaldaro.USER";
	private ShareSocialFragment shareFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate, so it is in place for the rest of creation.
		CrashCatcherActivity.install(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// A fresh start creates the fragment with the story from the intent. After recreation the
		// manager restores the fragment, and only the callback, which is not saved, must be set
		// again.
		if (null == savedInstanceState) {
			shareFragment = ShareSocialFragment.newInstance(this, getStory());
			getSupportFragmentManager().beginTransaction().
			add(R.id.social, shareFragment).commit();
		} else {
			// the fragment was restored by the fragment manager
			shareFragment = (ShareSocialFragment) getSupportFragmentManager().findFragmentById(R.id.social);
			if (null != shareFragment) {
				shareFragment.setCallback(this);
			}
		}
		findViewById(R.id.share_vk).setVisibility(PackageUtils.isVkontakteInstalled(this) ? View.VISIBLE : View.GONE);
	}

	public void share_vk(View view) {
		shareFragment.share_vk();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a SIM change while paused updates the button.
		findViewById(R.id.share_sms).setVisibility(isSmsAvailable() ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only for SIM_STATE_READY; any other state, a missing manager or an exception gives
	 * false.
	 */
	private boolean isSmsAvailable() {
		boolean result = false;
		TelephonyManager manager = null;
		try {
			manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (null != manager) {
				switch (manager.getSimState()) {
				case TelephonyManager.SIM_STATE_READY:
					result = true;
					break;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	public void share_facebook(View view) {
		shareFragment.loginFacebook();
	}


	public void share_email(View view) {
		// Email and SMS finish at once because the fragment never reports their outcome back.
		shareFragment.share_email(getUserName());
		finish();
	}

	public void share_sms(View view) {
		shareFragment.share_sms(this);
		finish();
	}

	public void share_twitter(View view) {
		shareFragment.share_twitter(this);
	}

	public void share_tumblr(View view) {
		shareFragment.share_tumblr();
	}


	private String getUserName() {
		ZaldaroUser user = null;
		try {
			// An InvalidClassException yields an empty name instead of a user.
			user = (ZaldaroUser)BundleUtils.fromByteArray(getIntent().getByteArrayExtra(USER_EXTRA));
		} catch (InvalidClassException e) {
			e.printStackTrace();
			return "";
		}
		return user.username;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The fragment's keys are written into the activity's own bundle as well.
		shareFragment.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSuccess() {
		Toast.makeText(this, R.string.post_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onShareError(final String message) {
		// The activity stays open after an error, so another network can be tried.
		new AlertDialog.Builder(this).
		setTitle(getString(R.string.post_failed)).
		setMessage(message).setPositiveButton(R.string.ok_button, null).
		show();
	}

	@Override
	public void onShareCancel() {
		// Cancelling marks the result as cancelled before closing, so the caller can tell it from
		// a success.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private Story getStory() {
		return (Story) BundleUtils.restoreObject(getIntent().getExtras(), STORY_EXTRA, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
