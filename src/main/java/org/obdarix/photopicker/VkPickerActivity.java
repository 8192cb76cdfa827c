/*
 * Lets the user pick photos from their VK account. Each resume checks for a saved access token and
 * either loads albums or starts VK authorization, and the SDK listener saves any new, accepted or
 * renewed token before starting the same load. Loading fetches the album list, then sends one
 * photos.get per album as a single batch, fills each Album with Photo entries and passes the list
 * to setAlbums. The progress overlay's visibility doubles as a busy flag shared by every load
 * path, and the options menu offers a logout that drops the token and re-runs the token check.
 */
package org.obdarix.photopicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.R;
import unnamed.AnalyticsHelper;

public class VkPickerActivity extends PhotoPickerActivity {
	
	public static final String appId = "YOUR_VK_APP_ID";
	/**
	 * Preference key under which the token is saved and read; the menu check and logout use the
	 * same key.
	 */
	public static String accessTokenKey = "VK_ACCESS_TOKEN";
	/**
	 * Permissions requested both on first authorization and when an expired token is renewed.
	 */
	public static final String[] authScopes = new String[] {"wall", "photos"};
	private static final int DEFAULT_SIZE = 512;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKUIHelper.onCreate(this);
		// The stored token, if one was saved, is handed to the SDK; later token events reach
		// sdkListener.
		VKSdk.initialize(sdkListener, appId, VKAccessToken.tokenFromSharedPreferences(this, accessTokenKey));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
		// Runs on every resume, so the first launch and the return from the login screen both lead
		// to a load or a login; repeated calls are absorbed by the overlay check in
		// finishActionMode.
		handleBack();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
		// Cancelling the VK login screen ends the picker with RESULT_CANCELED rather than leaving
		// it empty; other results go through VKUIHelper and sdkListener.
		if((VKSdk.VK_SDK_REQUEST_CODE == requestCode) && (resultCode == RESULT_CANCELED)) {
			setResult(RESULT_CANCELED);
			finish();
		}
  	}
	
	private VKSdkListener sdkListener = new VKSdkListener() {
    	@Override
    	public void onCaptchaError(VKError captchaRequest) {
    		new VKCaptchaDialog(captchaRequest).show(VkPickerActivity.this);
    	}

    	@Override
    	public void onTokenExpired(VKAccessToken expiredAccessToken) {
    		// Re-authorizes with the same scopes; the resulting token arrives through one of the
    		// token callbacks below.
    		VKSdk.authorize(VkPickerActivity.authScopes);
    	}

    	@Override
    	public void onAccessDenied(VKError authorizationError) {
    		// A denied login ends the picker the same way as a cancelled one.
    		VkPickerActivity.this.setResult(RESULT_CANCELED);
    		VkPickerActivity.this.finish();
    	}

    	@Override
    	public void onReceiveNewToken(VKAccessToken newAccessToken) {
    		// Each token callback stores the token first, so the next resume finds it, then loads
    		// albums.
    		newAccessToken.saveTokenToSharedPreferences(VkPickerActivity.this, accessTokenKey);
    		finishActionMode();
    	}

    	@Override
    	public void onAcceptUserToken(VKAccessToken accessToken) {
    		accessToken.saveTokenToSharedPreferences(VkPickerActivity.this, accessTokenKey);
    		finishActionMode();
    	}

    	@Override
    	public void onRenewAccessToken(VKAccessToken accessToken) {
    		accessToken.saveTokenToSharedPreferences(VkPickerActivity.this, accessTokenKey);
    		finishActionMode();
    	}
	};
	
	private void handleBack() {
		VKAccessToken vkAccessToken = VKAccessToken.tokenFromSharedPreferences(this, accessTokenKey);
		if(null != vkAccessToken) {
			finishActionMode();
		} else {
			// No saved token, so the user is sent to VK authorization; the result comes back
			// through onActivityResult and sdkListener.
			VKSdk.authorize(authScopes, true, true);
		}
	}
	
	/**
	 * If the overlay is already visible a load is in progress and the call returns, so a resume
	 * and a token callback arriving together start only one load. Every ending path below hides
	 * the overlay again.
	 */
	protected void finishActionMode() {
		// show progress bar
		if(progressOverlay.getVisibility() == View.VISIBLE)
			return;
		progressOverlay.setVisibility(View.VISIBLE);
		// get albums
    	final VKRequest vkGetAlbums = new VKRequest("photos.getAlbums", VKParameters.from("need_system", "1", "need_covers", "1"));
    	vkGetAlbums.executeWithListener(new VKRequest.VKRequestListener() {
    		@Override
    		public void onComplete(VKResponse response) {
    			super.onComplete(response);
    			// Both lists are filled in the same order, so batch response j belongs to
    			// albums.get(j).
    			final ArrayList<Album> albums = new ArrayList<Album>();
    			final ArrayList<VKRequest> vkGetPhotos = new ArrayList<VKRequest>();
    			try {
    				JSONObject albumsJson = response.json;
    				AnalyticsHelper.logDebug("VK", albumsJson.toString());
    				JSONArray albumsArray = albumsJson.getJSONObject("response").getJSONArray("items");
    				for(int i = 0; i < albumsArray.length(); i++) {
    					final Album a = new Album();
    					a.setPhotos(new ArrayList<Photo>());
    					JSONObject album_raw = (JSONObject)albumsArray.get(i);
    					// This album size is provisional; it is replaced once the photos actually
    					// kept are counted.
    					a.setPhotoCount(album_raw.getInt("size"));
    					a.setCoverUrl(album_raw.getString("thumb_src"));
    					a.setTitle(album_raw.getString("title"));
    					albums.add(a);
    					// enqueue photos
    					final int id = album_raw.getInt("id");
    					vkGetPhotos.add(new VKRequest("photos.get", VKParameters.from("album_id", id, "rev", 1)));
    				}
    				// get photos for all albums
    				VKBatchRequest vkGetPhotosBatchReg = new VKBatchRequest(vkGetPhotos.toArray(new VKRequest[0]));
    				vkGetPhotosBatchReg.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
    					@Override
    					public void onComplete(VKResponse[] responses) {
    						try {
    							for(int j = 0; j < responses.length; j++) {
    								final VKResponse response = responses[j];
    								AnalyticsHelper.logDebug("VK", response.json.toString());
    								JSONArray photosArray = response.json.getJSONObject("response").getJSONArray("items");
    								// Depends on the batch returning responses in request order.
    								final Album album = albums.get(j);
    								for(int i = 0; i < photosArray.length(); i++) {
    									final JSONObject photo_raw = (JSONObject)photosArray.get(i);
    									// Each URL stands in for the other when missing. A photo
    									// with only photo_604 gets photo_604 for both, and a photo
    									// with neither is skipped.
    									String thumbnailUrl = photo_raw.optString("photo_130", null);
    									String fullUrl = getPhotoUrl(photo_raw);
    									if(thumbnailUrl == null) thumbnailUrl = fullUrl;
    									if(fullUrl == null) fullUrl = thumbnailUrl;
    									if((fullUrl != null) && (thumbnailUrl != null)) {
	    									final Photo p = new Photo();
	    									album.getPhotos().add(p);
	    									p.setThumbnailUrl(thumbnailUrl);
	    									p.setFullUrl(fullUrl);
    									}
    								}
    								// The count reflects only photos that had a usable URL.
    								album.setPhotoCount(album.getPhotos().size());
    							}
    							// Albums are published only after every response parses; any
    							// exception shows a dialog instead and publishes none.
    							VkPickerActivity.this.setAlbums(albums);
    						} catch(final Exception e) {
    							AnalyticsHelper.logError("VK", e.getMessage(), e);
	    						new AlertDialog.Builder(VkPickerActivity.this)
	    							.setMessage(e.getMessage())
	    							.show();
    						} finally {
	    						// Runs on success and on failure, so the overlay never stays up
	    						// after the batch ends.
	    						progressOverlay.setVisibility(View.GONE);
    						}
    					}
    					
    					// extract url from photo, largest available size first
    					private String getPhotoUrl(JSONObject photo_raw) throws Exception {
    						// Largest size first: a photo with photo_807 and photo_130 yields
    						// photo_807.
    						if(photo_raw.has("photo_2560")) return photo_raw.getString("photo_2560");
    						if(photo_raw.has("photo_1280")) return photo_raw.getString("photo_1280");
    						if(photo_raw.has("photo_807")) return photo_raw.getString("photo_807");
    						if(photo_raw.has("photo_604")) return photo_raw.getString("photo_604");
    						if(photo_raw.has("photo_130")) return photo_raw.getString("photo_130");
    						if(photo_raw.has("photo_75")) return photo_raw.getString("photo_75");
    						return null;
    					}
    					
    					@Override
    					public void onError(VKError error) {
    						// A failed batch hides the overlay and shows the VK error message.
    						progressOverlay.setVisibility(View.GONE);
    						new AlertDialog.Builder(VkPickerActivity.this)
    							.setMessage(error.errorMessage)
    							.show();
    					}
    				});
    			} catch(Exception e) {
    				// A failure while parsing the album list means the batch never starts, so the
    				// overlay is hidden here.
    				progressOverlay.setVisibility(View.GONE);
    				AnalyticsHelper.logError("VK", e.getMessage(), e);
    				new AlertDialog.Builder(VkPickerActivity.this)
    					.setMessage(e.getMessage())
    					.show();
    			}
    		}
    		
    		@Override
    		public void onError(VKError error) {
    			super.onError(error);
    			// A failed album request ends the load the same way.
    			progressOverlay.setVisibility(View.GONE);
				new AlertDialog.Builder(VkPickerActivity.this)
					.setMessage(error.errorMessage)
					.show();
    		}
    	});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.vk_activity_main;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // check authorized
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The logout item appears only when default preferences hold the token key at the time the
        // menu is built.
        if(prefs.contains(VkPickerActivity.accessTokenKey)) {
	        // Add logout menu		
			MenuItem logoutItem = menu.add(R.string.vk_logout);
			setShowAsAction(logoutItem, MenuItem.SHOW_AS_ACTION_NEVER);
			logoutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					PreferenceManager.getDefaultSharedPreferences(VkPickerActivity.this)
						.edit().remove(VkPickerActivity.accessTokenKey).commit();
					// Clears the shown albums before the token check runs again.
					VkPickerActivity.this.setAlbums((ArrayList<Album>)null);
					// Loads albums if a token can still be read, otherwise starts authorization.
					VkPickerActivity.this.handleBack();
					return false;
				}
			});
        }
		return super.onCreateOptionsMenu(menu);
	}
}
