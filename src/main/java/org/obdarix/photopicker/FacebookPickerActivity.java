/*
 * A photo picker screen that fills its album list from the signed-in user's Facebook albums.
 * onResume and the session callback decide whether a usable session exists. When one does,
 * handleBack runs a single Graph request for albums and their photos, parses the JSON into Album
 * and Photo objects and passes them to setAlbums. A static fetchPending flag, re-armed in onPause
 * and on logout, limits that request to one per resume. An options menu item opens an account
 * dialog that shows who is signed in and offers a login button.
 */
package org.obdarix.photopicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obdarix.util.gui.AlertDialogFragment;

import unnamed.AnalyticsHelper;
import unnamed.AlertValidation;
import unnamed.FacebookConstants;
import com.zaldaro.R;

public class FacebookPickerActivity extends PhotoPickerActivity {

    /**
     * Static, so all instances of this activity share it; true means the next open session should
     * trigger a fetch.
     */
    private static boolean fetchPending = true;

    private LoginButton loginButton;

    private UiLifecycleHelper lifecycleHelper;

    /**
     * Shows the progress overlay, then asks for the user's albums together with their photos,
     * count and cover in one request. The callback hides the overlay on success, on a
     * JSONException and on an empty response.
     */
    private void finishActionMode() {
        progressOverlay.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        params.putString("fields", "albums.fields(id,name,photos.fields(id,icon,picture,source,name,height,width),count,cover_photo)");
        Request request = new Request(Session.getActiveSession(),
            "me", params, HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
                if (response.getGraphObject() != null) {
                    JSONObject graphResponse = response
                            .getGraphObject()
                            .getInnerJSONObject();
                    ArrayList<Album> facebookAlbums = new ArrayList<Album>();

                    try {
                        // org.json throws JSONException when albums or data is missing, which
                        // lands in the catch with no albums set.
                        JSONArray rawName = graphResponse.getJSONObject("albums").getJSONArray("data");
                        int albumLength = rawName.length();

                        for (int i = 0; i < albumLength; i++) {

                            JSONObject album = rawName.getJSONObject(i);

                            // Albums without a photos field are skipped, so the result can be
                            // shorter than the response.
                            if (!album.has("photos"))
                                continue;

                            Album a = new Album();

                            a.setTitle(album.getString("name"));

                            String coverId = null;

                            if (album.has("cover_photo")) {
                                coverId = album.getString("cover_photo");
                            }

                            // count comes from the response and can differ from the number of
                            // photos parsed below.
                            a.setPhotoCount(album.getInt("count"));

                            JSONArray photos = album.getJSONObject("photos").getJSONArray("data");

                            int photoLength = photos.length();

                            for (int j = 0; j < photoLength; j++) {
                                JSONObject photo = photos.getJSONObject(j);
                                Photo p = new Photo();

                                // A missing picture or source throws JSONException, which abandons
                                // the whole album list, not just this photo.
                                p.setThumbnailUrl(photo.getString("picture"));
                                p.setFullUrl(photo.getString("source"));

                                // With no cover_photo, every photo matches, so the last photo's
                                // thumbnail becomes the cover: photos A, B and C give C. If no
                                // photo has the cover id, the cover URL stays null.
                                if (photo.getString("id").equals(coverId) || coverId == null) {
                                    a.setCoverUrl((p.getThumbnailUrl()));
                                }

                                a.getPhotos().add(p);
                            }

                            facebookAlbums.add(a);
                        }

                        setAlbums(facebookAlbums);
                        progressOverlay.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        AnalyticsHelper.logError(TAG, e.getMessage(), e);
                        progressOverlay.setVisibility(View.GONE);
                    }
                } else {
                    progressOverlay.setVisibility(View.GONE);
                }
            }
        });

        // Returns at once; the callback above runs when the response arrives.
        request.executeAsync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        loginButton = (LoginButton) findViewById(R.id.button_fblogin);
        // SUPPRESS_SSO makes login skip single sign-on and use the web dialog.
        loginButton.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        loginButton.setReadPermissions(FacebookConstants.READ_PERMISSIONS);

        // The helper passes lifecycle events to the Facebook session and reports state changes to
        // sessionCallback, a field that is already set when the instance is built.
        lifecycleHelper = new UiLifecycleHelper(this, sessionCallback);
        lifecycleHelper.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.facebook_import_activity_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.onResume();

        // An open session must hold both user_photos and user_status. In that case the login
        // button hides and the album fetch runs if it is pending. Otherwise the session is closed
        // and its token cleared, so the user must log in again.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();

            for (String s : permissions) {
                AnalyticsHelper.logInfo("PERMISSION", s);
            }

            if (permissions.contains("user_photos") && permissions.contains("user_status")) {
                loginButton.setVisibility(View.GONE);
                handleBack();
            } else {
                try {
                    session.closeAndClearTokenInformation();
                } catch (Exception e) {
                }
            }
        } else {
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-armed so the next resume with an open session loads the albums again.
        fetchPending = true;
        lifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState(outState);
    }

    /**
     * Both onResume and the session callback can call this for the same open session; the flag
     * makes the fetch run once until it is re-armed.
     */
    private void handleBack() {
        if (!fetchPending) return;
        fetchPending = false;
        finishActionMode();
    }

    Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state,
                         Exception exception) {
            if (session.isOpened()) {
                loginButton.setVisibility(View.GONE);
                handleBack();
            } else if (session.isClosed()) {
                // On logout the account dialog is dropped, login is shown, the fetch is re-armed
                // and the albums are cleared with null, so the picker is empty and ready to load
                // again.
                if (accountDialog != null) {
                    accountDialog.dismiss();
                    accountDialog = null;
                }
                loginButton.setVisibility(View.VISIBLE);
                fetchPending = true;
                setAlbums(null);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Set while the account dialog is open; its onDestroyView clears the field, and the session
     * callback dismisses the dialog on logout.
     */
    protected AlertDialogFragment accountDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem accountMenu = menu.add(R.string.facebook_account);
        setShowAsAction(accountMenu, MenuItem.SHOW_AS_ACTION_NEVER);
        accountMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // A new dialog is built on each tap, with its own login button from the account
                // layout set up like the screen's button.
                accountDialog = new AlertDialogFragment() {
                    private LoginButton loginButton;

                    @Override
                    public void onDestroyView() {
                        accountDialog = null;
                        super.onDestroyView();
                    }

                    @Override
                    protected int getTitleResId() {
                        return R.string.facebook_account;
                    }

                    @Override
                    protected int getLayoutResId() {
                        return R.layout.account;
                    }

                    @Override
                    protected void onDialogCreated(final View view, AlertDialog dialog) {

                        loginButton = (LoginButton) view.findViewById(R.id.button_fblogin);
                        loginButton.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                        loginButton.setReadPermissions(Arrays.asList(FacebookConstants.READ_PERMISSIONS));

                        // With an open session, a me request fills in the user's name when it
                        // returns, and a null user leaves the text unchanged. Without one, the
                        // text says the user is not logged in.
                        Session session = Session.getActiveSession();
                        if (session != null && session.isOpened()) {

                            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                                public void onCompleted(GraphUser user, Response response) {
                                    if (user == null) return;

                                    TextView textView = (TextView) view.findViewById(R.id.user);
                                    textView.setText(getString(R.string.loggedin_as, user.getName()));

                                }
                            });
                            request.executeAsync();
                        } else {
                            TextView textView = (TextView) view.findViewById(R.id.user);
                            textView.setText(R.string.not_logged_in);
                        }
                    }

                    @Override
                    protected int getPositiveButtonResId() {
                        return 0;
                    }

                    @Override
                    protected AlertValidation.Validator createValidator(Context context) {
                        return null;
                    }

                };
                accountDialog.show(getSupportFragmentManager(), "accounts");
                // Returning false lets the menu's normal item handling continue after the dialog
                // opens.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
