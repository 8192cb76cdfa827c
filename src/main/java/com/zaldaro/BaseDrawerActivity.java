/*
 * Wraps the layout passed to setContentView in a navigation drawer whose rows are rebuilt from the
 * current user's profile, linked social networks and a fixed set of menu entries. Taps on drawer
 * rows and choices in list dialogs are routed by string tags: a row's tag picks which dialog or
 * intent to open, and the dialog fragment's own tag plus the chosen item's tag decide the action.
 * Changing the profile picture takes two steps: an image from the gallery, the camera or a social
 * network is first uploaded through the media uploader, and the resulting ticket is then handed to
 * the profile service. Request ids kept in fields make sure only the latest request's callbacks
 * act. After a picture update, a removal or a social account change, the drawer list is rebuilt so
 * it shows the new state.
 */
package com.zaldaro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.base.dialogs.ListDialogItem;
import com.zaldaro.api.lib.base.dialogs.PreviewOptionsListDialogFragment;
import com.zaldaro.api.lib.base.dialogs.ZaldaroListDialogFragment;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.domain.ZaldaroUser;
import com.zaldaro.api.lib.profile.domain.ProfilePicture;
import com.zaldaro.api.lib.profile.domain.ProfileSettings;
import com.zaldaro.api.lib.social.AddSocialDialogFragment;
import com.zaldaro.api.lib.social.AddSocialFragment;
import com.zaldaro.api.lib.social.InviteFriendsDialogFragment;
import com.zaldaro.api.lib.social.RemoveSocialDialogFragment;
import com.zaldaro.api.lib.social.RemoveSocialFragment;
import com.zaldaro.api.lib.upload.view.JobsView;
import com.zaldaro.drawer.DrawerListAdapter;
import com.zaldaro.login.LoginActivity;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.mediagalery.content.Content;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.CacheStore;
import unnamed.ImageCache;
import unnamed.Dimensions;
import unnamed.AnalyticsHelper;
import unnamed.StringUtils;
import unnamed.StoryService;
import unnamed.Listener;
import unnamed.ProfileService;
import unnamed.MediaUploader;
import unnamed.CacheFileLocator;
import unnamed.MediaFileLocator;
import unnamed.DrawerItem;
import unnamed.AboutHeaderItem;
import unnamed.ProfileHeaderItem;
import unnamed.SimpleCellItem;
import unnamed.SimpleHeaderItem;
import unnamed.SocialAccountCellItem;
import unnamed.SocialNetworksHeaderItem;

public class BaseDrawerActivity extends BaseActivity
        implements View.OnClickListener, ListView.OnItemClickListener, ZaldaroListDialogFragment.ZaldaroListDialogListener,
    AddSocialFragment.AddSocialListener, RemoveSocialFragment.RemoveListener, ProfileService.ProfileListener,
        MediaUploader.UploadListener
{
    /**
     * Name passed to the media or cache file locator to choose the directory where captured photos
     * are written.
     */
    static final private String appFolderName = "Zentrio";
    /**
     * The progress dialog on screen during a picture upload; it stays null until the first upload
     * starts.
     */
    ProgressDialog progressDialog;
    /**
     * Prefix and suffix for camera files; createTempFile puts a timestamp and a unique number
     * between them.
     */
    static final private String imageFilePrefix = "IMG_";
    static final private String imageFileExtension = ".jpg";

    /**
     * Tags stored on drawer rows. onItemClick switches on them, so each must be unique; header
     * tags have no case there, so tapping a header does nothing.
     */
    protected final static String profileHeaderTag = "PROFILE_HEADER_TAG";
    protected final static String inviteFriendsTag = "INVITE_FRIENDS_TAG";
    protected final static String socialNetworksHeaderTag = "SOCIAL_NETWORKS_HEADER_TAG";
    protected final static String settingsTag = "SETTINGS_TAG";
    protected final static String toolsTag = "TOOLS_TAG";
    protected final static String jobsTag = "JOBS_TAG";
    protected final static String editPictureTag = "EDIT_PICTURE_TAG";
    protected final static String useSocialPictureTag = "USE_SOCIAL_PICTURE_TAG";
    protected final static String previewOptionsTag = "PREVIEW_OPTIONS_TAG";
    protected final static String aboutTag = "ABOUT_TAG";
    protected final static String contactZaldaroTag = "CONTACT_ZALDARO_TAG";
    protected final static String supportTag = "SUPPORT_TAG";
    protected final static String termsOfUseTag = "TERMS_OF_USE_TAG";

    /**
     * Fragment tags for dialogs, plus the tags of the items inside them. onItemSelected and
     * onCancel match listDialog.getTag() against the dialog tags, so each dialog must be shown
     * under its own tag.
     */
    protected final static String logoutDialogTag = "LOGOUT_DIALOG_TAG";
    protected final static String logoutYesTag = "LOGOUT_YES_TAG";
    protected final static String inviteFriendsDialogTag = "INVITE_FRIENDS_DIALOG_TAG";
    protected final static String addSocialAccountDialogTag = "ADD_SOCIAL_ACCOUNT_DIALOG_TAG";
    protected final static String removeSocialAccountDialogTag = "REMOVE_SOCIAL_ACCOUNT_DIALOG_TAG";
    protected final static String editPictureDialogTag = "EDIT_PICTURE_DIALOG_TAG";
    protected final static String editPictureSelectExistingTag = "EDIT_PICTURE_SELECT_EXISTING_TAG";
    protected final static String editPictureCaptureNewTag = "EDIT_PICTURE_CAPTURE_NEW_TAG";
    protected final static String editPictureRemoveTag = "EDIT_PICTURE_REMOVE_TAG";
    protected final static String useSocialPictureDialogTag = "USE_SOCIAL_PICTURE_DIALOG_TAG";
    protected final static String previewOptionsDialogTag = "PREVIEW_OPTIONS_DIALOG_TAG";
    protected final static String previewOptionsPreference = "PREVIEW_OPTIONS_PREFERENCE";

    protected ListView drawerList;
    protected LinearLayout leftDrawer;
    public ActionBarDrawerToggle drawerToggle;


    /**
     * Request code for the camera intent, matched in onActivityResult; the gallery uses 1005, so
     * the two must stay distinct.
     */
    protected final static int captureRequestCode = 1;

    protected DrawerListAdapter drawerAdapter;
    protected DrawerLayout drawerLayout;
    /**
     * Backing list shared with drawerAdapter. reloadDrawerItems clears and refills it in place
     * rather than replacing it, so the adapter keeps working on the same list.
     */
    protected List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

    /**
     * Id of the media upload in flight, or null. onUploadFinished ignores results whose id does
     * not match, so an upload replaced by a newer one is dropped.
     */
    private String pendingImageUploadId = null;
    final MediaUploader imageUploader = new MediaUploader();
    /**
     * Id of the profile picture update started from an upload ticket; onPictureResult acts only on
     * a matching id.
     */
    private String pendingPictureUploadId = null;
    final ProfileService pictureUpdater = new ProfileService();


    protected FrameLayout contentFrame;

    /**
     * Inflates the drawer shell, inflates the subclass layout into its content frame, then
     * installs the shell as the real content view. initDrawer must run after super.setContentView
     * because it finds the drawer views with the activity's findViewById.
     */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base_drawer, null);
        contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        super.setContentView(drawerLayout);
        initDrawer();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer's restored open or closed state.
        // drawerToggle exists only if setContentView(int) ran during onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration to the toggle so its indicator follows the change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer; any other item
        // goes to the superclass.
        boolean isDrawer = drawerToggle.onOptionsItemSelected(item);

        if (isDrawer)
        {
             return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the drawer views, creates the toggle, binds the adapter to drawerItems and fills
     * the list. The adapter must exist before reloadDrawerItems runs, because that method calls
     * notifyDataSetChanged on it.
     */
    private void initDrawer() {

        // Replaces the reference set in setContentView with the view found by id in the activity's
        // view tree.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);



        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };

            drawerAdapter = new DrawerListAdapter(this, drawerItems);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(this);


        reloadDrawerItems();


        // Registering the toggle as the drawer listener lets it update the indicator as the drawer
        // opens and closes.
        drawerLayout.setDrawerListener(drawerToggle);
        // Shows the home icon, which the toggle turns into the drawer indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Rebuilds the whole drawer in a fixed order: profile, social accounts, tools, settings,
     * about. The user is reread from StoryService on each call, so calling this after any change
     * to the user refreshes the drawer.
     */
    void reloadDrawerItems() {
        drawerItems.clear();

        addProfileItems();
        addSocialItems();
        addToolsItems();
        addSettingsItems();
        addAboutItems();

        drawerAdapter.notifyDataSetChanged();

    }

    void addProfileItems() {
        // Username and picture come from the StoryService user, so a changed profilePicture
        // appears after the next reload.
        drawerItems.add(new ProfileHeaderItem(StoryService.getInstance(this).getUser().username, StoryService.getInstance(this).getUser().profilePicture, this, profileHeaderTag));
        drawerItems.add(new SimpleCellItem(this, R.string.invite_friends, inviteFriendsTag));
    }

    /**
     * Adds the social header followed by one row per linked network, in list order; an empty list
     * yields the header alone.
     */
    void addSocialItems() {
        drawerItems.add(new SocialNetworksHeaderItem(this, socialNetworksHeaderTag));

        for (SocialNetwork network : StoryService.getInstance(this).getUser().socialNetworks) {
            drawerItems.add(new SocialAccountCellItem(network.fullName, getResources().getDrawable(getSocialIconRes(network)), network));
        }
    }

    /**
     * Maps a network's type string to its icon. A null network, a null type, an unknown type and
     * "vkontakte" all give the vkontakte icon. The string switch is case-sensitive, so "twitter"
     * gets the twitter icon but "Twitter" falls to the default.
     */
    private int getSocialIconRes(SocialNetwork network) {
        int res = R.drawable.ic_social_account_vkontakte;

        if (network == null || network.type == null) {
            return res;
        }

            switch (network.type) {
                case "facebook":
                    res = R.drawable.ic_social_account_facebook;
                    break;
                case "instagram":
                    res = R.drawable.ic_social_account_instagram;
                    break;
                case "tumblr":
                    res = R.drawable.ic_social_account_tumblr;
                    break;
                case "twitter":
                    res = R.drawable.ic_social_account_twitter;
                    break;
                case "dropbox":
                    res = R.drawable.ic_social_account_dropbox;
                    break;
                case "flickr":
                    res = R.drawable.ic_social_account_flickr;
                    break;

                case "vkontakte":
                default:
                    res = R.drawable.ic_social_account_vkontakte;
                    break;

            }


        return res;
    }

    void addToolsItems() {
        drawerItems.add(new SimpleHeaderItem(this, R.string.Tools, toolsTag));
        drawerItems.add(new SimpleCellItem(this, R.string.jobs, jobsTag));
    }

    void addSettingsItems() {
        drawerItems.add(new SimpleHeaderItem(this, R.string.Settings, settingsTag));
        drawerItems.add(new SimpleCellItem(this, R.string.edit_account_picture, editPictureTag));
        drawerItems.add(new SimpleCellItem(this, R.string.use_social_picture, useSocialPictureTag));
        drawerItems.add(new SimpleCellItem(this, R.string.preview_options, previewOptionsTag));
    }

    void addAboutItems() {
        // The about header shows the versionName string resource.
        drawerItems.add(new AboutHeaderItem(getString(R.string.versionName), aboutTag));
        drawerItems.add(new SimpleCellItem(this, R.string.contact_zaldaro, contactZaldaroTag));
        drawerItems.add(new SimpleCellItem(this, R.string.support, supportTag));
        drawerItems.add(new SimpleCellItem(this, R.string.terms_of_use, termsOfUseTag));
    }

    @Override
    public void onClick(View v) {
        // Handles the logout and add-account buttons; any other view id falls through without
        // action.
        switch (v.getId()) {
            case R.id.logout_button:
                showLogoutDialog();
                break;

            case R.id.add_social_button:
                showAddSocialDialog();
                break;
        }
    }

    /**
     * Rows whose view tag is a SocialNetwork are linked accounts and open the remove dialog. Every
     * other row is handled by its String tag.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        if (view.getTag() instanceof SocialNetwork) {
            SocialNetwork tag = (SocialNetwork) view.getTag();
            showRemoveSocialDialog(tag);
            return;
        }

        // From here the row must carry a non-null String tag: the cast fails on any other type,
        // and a switch on a null string throws NullPointerException.
        String tag = (String) view.getTag();
        switch (tag) {
            case inviteFriendsTag:
                showInviteFriendsDialog();
                break;

            case editPictureTag:
                showEditPictureDialog();
                break;

            case useSocialPictureTag:
                showUseSocialPictureDialog();
                break;

            case previewOptionsTag:
                showPreviewOptionsDialog();
                break;

            case contactZaldaroTag:
                sendFeedbackEmail();
                break;

            case supportTag:
                openSupportPage();
                break;

            case termsOfUseTag:
                openTermsPage();
                break;

            case jobsTag:
                openJobs();
                break;
        }
    }

    private void openJobs() {

        Intent jobIntent = new Intent(this, JobsView.class);
        startActivity(jobIntent);

    }

    /**
     * Shows a list dialog with a single Yes item; the choice comes back through onItemSelected
     * under logoutDialogTag.
     */
    private void showLogoutDialog()
    {
        List<ListDialogItem> items = new ArrayList<ListDialogItem>();
        items.add( new ListDialogItem(getString(android.R.string.yes), logoutYesTag));

        ZaldaroListDialogFragment newFragment = ZaldaroListDialogFragment.newInstance(getString(R.string.do_you_want_to_logout), items, this);
        newFragment.show(getSupportFragmentManager(), logoutDialogTag);
    }

    private void showInviteFriendsDialog() {
        InviteFriendsDialogFragment newFragment = InviteFriendsDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), inviteFriendsDialogTag);
    }

    private void showAddSocialDialog()
    {
        // A null fragment from newInstance means the picker is not shown; an information alert
        // with only an OK button appears instead.
        AddSocialDialogFragment newFragment = AddSocialDialogFragment.newInstance(this, this);

        if (newFragment == null)
        {
            // No social accounts left to add
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.no_more_accounts_title);
            alert.setMessage(R.string.no_more_accounts_message);
            alert.setPositiveButton(R.string.ok_button, null);
            alert.setCancelable(true);

            AlertDialog dialog = alert.create();
            dialog.show();
        }
        else
        {
            newFragment.show(getSupportFragmentManager(), addSocialAccountDialogTag);
        }


    }

    /**
     * The dialog reports back through this activity's RemoveListener callbacks, and onRemoved
     * reloads the drawer.
     */
    private void showRemoveSocialDialog(SocialNetwork socialNetwork)
    {
        RemoveSocialDialogFragment newFragment = RemoveSocialDialogFragment.newInstance(socialNetwork, this);

        newFragment.show(getSupportFragmentManager(), removeSocialAccountDialogTag);

    }

    /**
     * Builds the picture menu. The capture item is added only when the device has a camera, so the
     * list has two or three items. Choices come back to onItemSelected under editPictureDialogTag.
     */
    private void showEditPictureDialog()
    {
        List<ListDialogItem> items = new ArrayList<ListDialogItem>();
        items.add( new ListDialogItem( getString(R.string.select_existing), editPictureSelectExistingTag) );

        if (hasCamera()) {
            items.add(new ListDialogItem( getString(R.string.capture_new), editPictureCaptureNewTag));
        }

        items.add(new ListDialogItem( getString(R.string.Remove), editPictureRemoveTag));

        ZaldaroListDialogFragment newFragment = ZaldaroListDialogFragment.newInstance(getString(R.string.Profile_picture), items, this);
        newFragment.show(getSupportFragmentManager(), editPictureDialogTag);
    }

    /**
     * Offers one item per linked network and uses the type string as both label and tag, so
     * onItemSelected can find the network again by type. If two networks share a type, the first
     * in the list is picked.
     */
    private void showUseSocialPictureDialog()
    {
        List<String> socialTypes = new ArrayList<String>();

        for (SocialNetwork network : StoryService.getInstance(this).getUser().socialNetworks)
        {
            socialTypes.add( network.type );
        }

        List<ListDialogItem> items = new ArrayList<ListDialogItem>();
        for (String type : socialTypes)
        {
            items.add( new ListDialogItem(type, type) );
        }

        ZaldaroListDialogFragment newFragment = ZaldaroListDialogFragment.newInstance(getString(R.string.use_profile_picture_from), items, this);
        newFragment.show(getSupportFragmentManager(), useSocialPictureDialogTag);
    }

    private void showPreviewOptionsDialog()
    {
        PreviewOptionsListDialogFragment newFragment = PreviewOptionsListDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), previewOptionsDialogTag);
    }

    @Override
    public void onItemSelected(String tag, ZaldaroListDialogFragment listDialog) {
        switch ( listDialog.getTag()) {
            case logoutDialogTag:
                if ( tag.equals( logoutYesTag )) {
                    logout();
                }
                break;

            case editPictureDialogTag:
                if ( tag.equals( editPictureSelectExistingTag  )) {
                    openMediaGallery();
                }
                else
                if (tag.equals( editPictureCaptureNewTag ))
                {
                    startCameraCapture();
                }
                else if ( tag.equals(editPictureRemoveTag ))
                {
                    removeProfilePicture();
                }

                break;

            case useSocialPictureDialogTag:
                 {

                     // Finds the first linked network whose type equals the chosen item tag.
                     SocialNetwork socialNetwork = null;

                     for (SocialNetwork network : StoryService.getInstance(this).getUser().socialNetworks) {
                         if (network.type.equals( tag ))  {
                             socialNetwork = network;
                             break;
                         }
                     }

                     // Stores the network's picture URL locally so the reloaded drawer shows it at
                     // once. It then starts an upload from that URL's Uri; a successful result
                     // replaces the picture again in onPictureResult.
                     StoryService.getInstance(this).getUser().profilePicture = socialNetwork.profileImageUrl;

                     Uri newUri = Uri.parse(socialNetwork.profileImageUrl);
                     uploadFromUri(newUri);

                     reloadDrawerItems();
                 }
                 break;

            default:
                break;


        }

        listDialog.dismiss();

    }

    @Override
    public void onCancel(ZaldaroListDialogFragment listDialog)  {

        // Only the three list dialogs shown under these tags are dismissed on cancel; any other
        // dialog is left as it is.
        switch (listDialog.getTag()) {
            case logoutDialogTag:
            case editPictureDialogTag:
            case useSocialPictureDialogTag:
                listDialog.dismiss();
                break;
        }
    }

    @Override
    public void onDismissed(ZaldaroListDialogFragment listDialog) {

    }

    /**
     * Signs out of all social networks and the session, clears the cache store and the preview
     * preference, then starts the login screen. NEW_TASK together with CLEAR_TASK removes this
     * activity and the rest of its task, so Back cannot return to a signed-in screen.
     */
    private void logout() {
        BaseFragmentSocial.logoutAll(getApplicationContext());

        StoryService.getInstance(this).logout(this);
        CacheStore.getInstance(this).clear();
        PreviewOptionsListDialogFragment.clearPreference(this);

        Intent mainIntent = new Intent(this, LoginActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    /**
     * Builds a mailto URI with a URL-encoded subject, body and recipient; ACTION_VIEW on it opens
     * a mail app. A missing user or username gives an empty name. If no app can handle the intent,
     * the ActivityNotFoundException is only logged.
     */
    private void sendFeedbackEmail()
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);

        String subject = getString(R.string.app_feedback);
        Dimensions screenSize = ImageCache.getScreenSize(this);
        ZaldaroUser user = StoryService.getInstance(this).getUser();
        String username = "";

        if (user != null && user.username != null)
        {
            username = user.username;
        }

        // The body lists the username, device model, OS release and SDK level, CPU ABIs,
        // manufacturer, build and screen size. It is encoded as a whole so its newlines and spaces
        // survive inside the query string.
        String body = StringUtils.urlEncode(
                "Zentrio UserName: "+username + "\n\n" +
                        "Zentrio Version: " + "?" + "\n\n" +
                        "Model: " + Build.MODEL + "\n"+ "Android: " + Build.VERSION.RELEASE + "\n" + "SDK: " +
                        android.os.Build.VERSION.SDK_INT + "\n" + "CPU: " + Build.CPU_ABI + "\n" + "Ext: " + Build.CPU_ABI2 + "\n" +
                        "Manufacturer: " + Build.MANUFACTURER + "\n" + "Build: " + Build.DISPLAY +
                        "\n" + "Screen: " + screenSize.width + " x " + screenSize.height + "\n\n"
        );

        emailIntent.setData(Uri.parse("mailto:?subject=" + StringUtils.urlEncode(subject) +
                "&body="+body+
                "&to=" +  StringUtils.urlEncode("feedback@company.example")   ));

        try {
            this.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            AnalyticsHelper.logError("", "no mail application: " + ex);
        }

    }


    /**
     * Opens the support page with ACTION_VIEW in whichever app handles web links.
     */
    private void openSupportPage() {
        final Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse("http://m.company.example/support/"));
        this.startActivity(viewIntent);
    }

    /**
     * Opens the terms page with ACTION_VIEW in whichever app handles web links.
     */
    private void openTermsPage() {
        final Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse("http://m.company.example/tos/"));
        this.startActivity(viewIntent);
    }

    @Override
    public void onRemoved() {
        reloadDrawerItems();
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAccountAdded() {
        reloadDrawerItems();
    }

    @Override
    public void onAddCancelled() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (RESULT_OK == resultCode)
        {
            switch (requestCode) {
                case captureRequestCode:
                {
                    // capturedImagePath is null when the output file could not be created, and
                    // then nothing is uploaded.
                    if (capturedImagePath != null) {
                        // Broadcasts the file to the media scanner so it shows up in galleries,
                        // then uploads from the path of the returned file Uri.
                        Uri uri = scanMediaFile(capturedImagePath);
                        AnalyticsHelper.logError("", "uri = " + uri);
                        uploadFromPath(uri.getPath());
                    }
                    return;
                }

                // media gallery selection
                case 1005:
                {
                    // The gallery returns its selection under "CONTENT". MAX_SLIDES was 1, so only
                    // the first item's data path is uploaded.
                    ArrayList<Content> items = data.getParcelableArrayListExtra("CONTENT");
                    AnalyticsHelper.logError("", "list = " + items);
                    uploadFromPath(items.get(0).data);
                    return;
                }
            }
        }

        Fragment dialog = getSupportFragmentManager().findFragmentByTag(addSocialAccountDialogTag);
        if (dialog != null && dialog instanceof AddSocialDialogFragment) {
            // Masking with 0xffff keeps the low 16 bits, where the support library keeps a
            // fragment's own request code. For example, (1 << 16) + 5 = 65541 becomes 5.
            dialog.onActivityResult(requestCode & 0xffff, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Path of the file given to the camera app as its output. It is set before the capture intent
     * starts and read when the result returns.
     */
    private String capturedImagePath;


    /**
     * If the file cannot be created, the camera still starts, but without EXTRA_OUTPUT and with a
     * null path, so its result is not uploaded.
     */
    private void startCameraCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File imageFile = createImageFile();
            capturedImagePath = imageFile.getAbsolutePath();
            Uri uri = Uri.fromFile(imageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } catch (IOException ex) {
            ex.printStackTrace();
            capturedImagePath = null;
        }

        startActivityForResult(cameraIntent, captureRequestCode);
    }

    /**
     * createTempFile inserts a unique number between prefix and suffix, giving names like
     * IMG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two captures in the same second do not collide. A
     * null directory makes createTempFile use the default temporary directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());


        String imageFileName = imageFilePrefix + timeStamp + "_";

        File file = getImageDirectory();
        return File.createTempFile(imageFileName, imageFileExtension, file);
    }

    /**
     * Picks the app folder from the media locator on SDK level 8 and above, otherwise from the
     * cache locator. mkdirs returns false both on failure and when the directory already exists,
     * so the exists check tells the two apart; only a directory that is really missing makes the
     * result null.
     */
    private File getImageDirectory()
    {
        File file;

        if (Build.VERSION.SDK_INT >= 8) {
            // Use mediaFileLocator
            file = new MediaFileLocator().getFileFor(appFolderName);

        } else {
            // Use cacheFileLocator
            file = new CacheFileLocator().getFileFor(appFolderName);
        }

        if (file != null && !file.mkdirs()) {
            if (!file.exists()){
                AnalyticsHelper.logVerbose("CameraSample", "failed to create directory");
                file = null;
            }
        }

        return file;
    }

    private Uri scanMediaFile(String mediaFilePath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(mediaFilePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        return contentUri;
    }

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Shows progress, cancels any earlier image upload and starts a new one from a local path. The
     * returned id is kept so onUploadFinished can ignore results from earlier uploads.
     */
    private void uploadFromPath(String path)
    {
        showProgress();
        cancelPendingImageUpload();
        pendingImageUploadId = imageUploader.startUpload(this, StoryService.getInstance(this).getAccessToken(), MediaType.Image, null,
                path, this);

    }

    /**
     * Same flow as uploadFromPath, but the source is passed as a Uri and the path argument is
     * null.
     */
    private void uploadFromUri(Uri uri) {
        showProgress();
        cancelPendingImageUpload();
        pendingImageUploadId = imageUploader.startUpload(this, StoryService.getInstance(this).getAccessToken(), MediaType.Image, uri, null,
                this);
    }

    /**
     * Cancels and forgets the tracked upload. It is also called on completion to clear the id, so
     * a later callback carrying the same id is ignored.
     */
    private void cancelPendingImageUpload()
    {
        if (pendingImageUploadId != null)
        {
            imageUploader.cancel(pendingImageUploadId);
            pendingImageUploadId = null;
        }
    }

    private void cancelPendingPictureUpload()
    {
        if (pendingPictureUploadId != null)
        {
            pictureUpdater.cancel(pendingPictureUploadId);
            pendingPictureUploadId = null;
        }
    }


    /**
     * Creates a new dialog on every call and dismisses the one before, so hideProgress closes the
     * only one there is.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        progressDialog.setTitle("Loading");
        progressDialog.show();
    }

    /**
     * Dismisses the dialog last created by showProgress.
     */
    private void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void onUploadFinished(String requestId, UploadTicket ticket, String error) {

        if(pendingImageUploadId != null && pendingImageUploadId.equals(requestId)) {

            cancelPendingImageUpload();

            if (error != null) {
                hideProgress();
                AnalyticsHelper.logError(
                        "SETTINGS",
                        error);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();

            } else {
                cancelPendingPictureUpload();
                pendingPictureUploadId = pictureUpdater.setPicture(this, ticket, this);

            }
        }
    }

    @Override
    public void onSettingsLoaded(String requestId, ProfileSettings settings, String error) {

    }

    @Override
    public void onSettingsUpdated(String requestId, ProfileSettings settings, String error) {

    }

    @Override
    public void onPictureResult(String requestId, ProfilePicture picture, String error) {

        hideProgress();

        if (pendingPictureUploadId != null && pendingPictureUploadId.equals(requestId)) {
            cancelPendingPictureUpload();

            if (error != null)
            {
                AnalyticsHelper.logError(
                        "SETTINGS",
                        error);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else
            {
                AnalyticsHelper.logError("", "updated_picture, OK");
                StoryService.getInstance(this).getUser().profilePicture = picture.profilePicture;
                reloadDrawerItems();
            }

        }

    }

    /**
     * Opens the in-app gallery limited to one photo; the selection comes back to onActivityResult
     * with request code 1005.
     */
    private void openMediaGallery()
    {
        Intent mediaGallery = new Intent(this, MediaGalleryActivity.class);
        mediaGallery.putExtra("MAX_SLIDES", 1);
        mediaGallery.putExtra("PHOTOS_ONLY", true);
        startActivityForResult(mediaGallery, 1005);
    }

    /**
     * Asks StoryService to remove the picture and rebuilds the drawer when its listener reports a
     * change; no progress dialog is shown for this.
     */
    private void removeProfilePicture() {

        StoryService.getInstance(this).removeProfilePicture( this, new Listener() {
            @Override
            public void onValueChanged(String title, String message) {
                reloadDrawerItems();
            }
        });

    }
}
