/*
 * Lets the user build and edit one story: a grid of photo and video slides, a soundtrack, a title
 * and description, and the slide display time and animation flag. The story lives in a cache keyed
 * by storyId, and almost every method fetches it again through getStory(), so storyId is the state
 * that ties the class together. storyId comes from saved state, then the starting intent, or else
 * from a newly created offline story. Media from pickers, the camera, the gallery and the crop,
 * filter, trim and sound editors comes back through onActivityResult. Each file becomes a
 * MediaInfo, then an UploadTicket kept in a TicketStore and attached to a slide or to the story.
 * Each change ends with saveStory, which marks the story modified, and with refreshSlides, which
 * rebuilds the grid adapter; slide list access is guarded by slidesLock because batch insertion
 * runs on a background thread.
 */
package com.zaldaro.storyedit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.BaseDrawerActivity;
import com.zaldaro.R;
import com.zaldaro.SlidesDynamicAdapter;
import com.zaldaro.api.lib.bgaudio.AudioCollectionDialogFragment;
import com.zaldaro.api.lib.bgaudio.AudioEntity;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.BackgroundAudio;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.SlideDuration;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.edit.SoundEditActivity;
import com.zaldaro.api.lib.edit.TrimActivity;
import com.zaldaro.api.lib.edit.ui.OfflineLoaderDialogFragment;
import com.zaldaro.camerapicker.picker.CameraPicker;
import com.zaldaro.camerapicker.picker.PhotoVideoDialogFragment;
import com.zaldaro.crop.eu.janmuller.android.simplecropimage.CropImageActivity;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;
import com.zaldaro.mediagalery.content.VideoContent;
import com.zaldaro.mystories.StoryDetailsFragment;
import com.zaldaro.slidefilters.activity.FilterActivity;
import com.zaldaro.transcode.Transcoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.askerov.dynamicgrid.DynamicGridView;
import org.obdarix.photopicker.FacebookPickerActivity;
import org.obdarix.photopicker.InstagramPickerActivity;
import org.obdarix.photopicker.TumblrPickerActivity;
import org.obdarix.photopicker.VkPickerActivity;
import org.obdarix.util.gui.AccordionScrollView;
import org.obdarix.util.gui.DynamicGridViewBindable;
import org.obdarix.util.gui.ExpandableView;
import org.obdarix.util.gui.ProgressDialogFragment;
import org.obdarix.util.misc.DeserializeException;

import unnamed.CacheStore;
import unnamed.ClientRegistry;
import unnamed.ConfirmDialogs;
import unnamed.InputCallback;
import unnamed.ImageCache;
import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.StringUtils;
import unnamed.JsonMapper;
import unnamed.FormatUtils;
import unnamed.AudioService;
import unnamed.TicketStore;
import unnamed.FileLoader;
import unnamed.StoryService;
import unnamed.StoryService2;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.CacheFileLocator;
import unnamed.MediaFileLocator;
import unnamed.StoryDeleter;
import unnamed.ShareHelper;

public class StoryEditActivity extends BaseDrawerActivity implements PhotoVideoDialogFragment.Listener, PhotoSlideMenuDialogFragment.SlideActionListener, SlideMenuDialogFragment.SlideActionListener, StoryInfoDialogFragment.StoryInfoListener, VideoSlideMenuDialogFragment.VideoSlideMenuListener, AudioService.CollectionCallback, ShareHelper.Listener {

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so every code
     * here must stay distinct from the others and from the literal 1005 used for the media
     * gallery.
     */
    public static final int REQUEST_CROP = 4;
    public static final int REQUEST_FILTER = 5;
    /**
     * Serves as both the intent extra read in onCreate and the key under which storyId is saved
     * across recreation.
     */
    public static final String EXTRA_STORY_ID = "com.zaldaro.STORY_ID";
    protected static final int REQUEST_PICK_PHOTOS = 1004;
    protected static final int REQUEST_CAPTURE_PHOTO = 1;
    protected static final int REQUEST_CAPTURE_VIDEO = 2;
    protected static final int REQUEST_SOUNDTRACK = 3;
    protected static final int REQUEST_EDIT_TEXT = 6;
    private static final String STORY_PREVIEW_TAG = "STORY_PREVIEW_DIALOG_FRAGMENT_TAG";
    private static final int REQUEST_SOUND_EDIT = 1002;
    private static final int REQUEST_TRIM = 1006;
    private static final String INSERT_SLIDES_TAG = "com.zaldaro.INSERT_SLIDES_TAG";
    /**
     * Saved-state key for pendingUrls, so an import that is still downloading can finish after the
     * activity is recreated.
     */
    private static final String URLS_LIST_KEY = "com.zaldaro.URLS_LIST";
    private static final String SLIDE_MENU_TAG = "SLIDE_MENU_DIALOG_FRAGMENT_TAG";
    private static final String STORY_INFO_TAG = "STORY_INFO_DIALOG_FRAGMENT_TAG";
    /**
     * Saved-state key for previousRotatedPath.
     */
    private static final String PREVIOUS_ROTATED_KEY = "com.zaldaro.PREVIOUS_ROTATED";
    /**
     * Static, so it is shared by every instance; createUniqueImagePath appends it and increments
     * it, which keeps two names made within the same millisecond apart.
     */
    static int fileCounter = 0;
    CameraPicker cameraPicker;
    /**
     * Passed to every SlidesDynamicAdapter that refreshSlides builds, and detached in onDestroy.
     */
    final ClientRegistry cacheManager = new ClientRegistry();
    final StoryDeleter storyDeleter = new StoryDeleter();
    private final ShareHelper shareHelper = new ShareHelper();
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread.
     */
    Handler handler = new Handler();
    private DynamicGridViewBindable slidesGrid;
    private MediaPlayer mediaPlayer;
    private String audioCollectionKey;
    private ProgressBar audioProgressBar;
    /**
     * Drives updatePlayButton for streamed soundtracks; the AudioService callbacks in
     * setUpSoundtrack move it between Loading, Playing and Stopped.
     */
    private AudioCollectionDialogFragment.AudioState audioState;
    /**
     * Set only when onCreate had to create a new offline story; for such a story initStory and
     * loadAudioCollection are skipped.
     */
    private boolean isNewStory;
    /**
     * Registered in onResume and unregistered in onPause; null while the activity is paused.
     */
    private BroadcastReceiver loadingReceiver;
    /**
     * Key into the story cache used by getStory(); null until onCreate resolves it, and replaced
     * by onStoryIdChanged.
     */
    private Long storyId;
    private AccordionScrollView scrollView;
    private ExpandableView slidesView;
    /**
     * The slide menu currently shown. Crop and filter results cast it to
     * PhotoSlideMenuDialogFragment to refresh its thumbnail, and confirmRemoveSlide dismisses it.
     */
    private DialogFragment slideMenuFragment;
    /**
     * Remembers which slide was sent to the crop activity, so its result can be applied to it;
     * unlike storyId it is not kept in saved state.
     */
    private Slide cropSlide;
    /**
     * Same as cropSlide, for the filter activity and REQUEST_FILTER.
     */
    private Slide filterSlide;
    private String storyTag = "STORY_TAG";
    /**
     * URLs of the last photo import. They are restored from saved state and handed to
     * importFilePaths when the loader broadcasts that loading is complete.
     */
    private ArrayList<String> pendingUrls = new ArrayList<>();
    /**
     * A file path that replacePreviousRotatedPath deletes once a different path takes its place;
     * kept in saved state.
     */
    private String previousRotatedPath = null;
    /**
     * Guards the story's slide list, which the drop listener and the insertion runnables change
     * while getSlideCount can read it from the insertion background thread.
     */
    private final Object slidesLock = new Object();

    /**
     * Returns a comma, a space and the current date and time in the default locale's short format.
     * The context argument is not read. The result is stored in each ticket's contentType.
     */
    public static String buildDateSuffix(Context context) {
        Date date = new Date();
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return ", " + df.format(date);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is fetched up front because a new offline story may have to be registered
        // with it further down.
        StoryService service = getStoryService();

        setContentView(R.layout.activity_story_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Turns off the drawer icon so the home button acts as the Up arrow handled in
        // onOptionsItemSelected.
        drawerToggle.setDrawerIndicatorEnabled(false);

        AnalyticsHelper.logDebug("STORYEDIT", "1 : " + storyId);
        // Saved state wins; with no bundle, or no key in it, the current field value (null on a
        // fresh instance) is kept.
        storyId = BundleUtils.getLongOrDefault(savedInstanceState, EXTRA_STORY_ID, storyId);
        previousRotatedPath = BundleUtils.getStringOrDefault(savedInstanceState, PREVIOUS_ROTATED_KEY, previousRotatedPath);
        AnalyticsHelper.logDebug("STORYEDIT", "2 : " + storyId);

        if (null != storyId) {
            getStory();
        }

        // After recreation the fragment manager restores the slide menu by itself, and the
        // reference is picked up again so crop and filter results can still reach it.
        if (null != savedInstanceState) {
            slideMenuFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SLIDE_MENU_TAG);
        }

        final Intent iStartingIntent = getIntent();
        // The intent extra is consulted only when saved state supplied no id, so a restored
        // instance keeps the id it was last working on.
        if (null == storyId && null != iStartingIntent && iStartingIntent.hasExtra(EXTRA_STORY_ID)) {
            storyId = iStartingIntent.getLongExtra(EXTRA_STORY_ID, new Long(-1));
            AnalyticsHelper.logDebug("STORYEDIT", "3 : " + storyId);
        }

        // Neither source gave an id, so a blank story is created and registered as an offline
        // story.
        if (null == storyId) {
            isNewStory = true;
            Story story = new Story();

            service.addOfflineStory(this, story, "");
            // The id is read back from the Story object after addOfflineStory. Every later lookup goes
            // through getStory(), which resolves this id from the story cache.
            storyId = story.storyId;
            AnalyticsHelper.logDebug("STORYEDIT", "4 : " + storyId);
        }

        // setUpViews reads getStory().slides at once, so it has to run only after storyId is
        // resolved and the story exists in the cache.
        setUpViews();

        // Existing stories get their grid built and their soundtrack metadata looked up;
        // loadAudioCollection relies on audioProgressBar, which setUpViews has just assigned
        // through setUpSoundtrack.
        if (!isNewStory) {
            initStory();
            loadAudioCollection();
            getSupportActionBar().setTitle(getString(R.string.edit_story));
        } else {
            getSupportActionBar().setTitle(getString(R.string.new_story));
        }

        // Restored last; without a bundle the empty list created with the field is kept.
        pendingUrls = (ArrayList<String>) BundleUtils.restoreObject(savedInstanceState, URLS_LIST_KEY, pendingUrls);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the pending import URLs, the story id and the rotated path survive recreation;
        // cropSlide and filterSlide do not.
        BundleUtils.putSerializable(outState, URLS_LIST_KEY, pendingUrls);
        BundleUtils.putLong(outState, EXTRA_STORY_ID, storyId);
        BundleUtils.putString(outState, PREVIOUS_ROTATED_KEY, previousRotatedPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.story_edit, menu);

        // The share item uses a custom action view, whose clicks are not turned into menu
        // selections on their own, so the listener forwards them to onOptionsItemSelected.
        final MenuItem iShareItem = menu.findItem(R.id.action_share);
        final View shareItemView = MenuItemCompat.getActionView(iShareItem);
        shareItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(iShareItem);
            }
        });

        // Share and delete are hidden while the story has no slides. setUpViews calls
        // invalidateOptionsMenu, so this is worked out again after every slide change.
        boolean invisible = 0 == getStory().slides.size();
        iShareItem.setVisible(!invisible);
        menu.findItem(R.id.action_delete_whole_story).setVisible(!invisible);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer base class sees the item first; its return value is ignored and this method
        // always reports the item as handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // An empty story is offered for discarding before leaving. Without connectivity
                // ensureInternet returns false and the activity stays open; navigation happens
                // only when the deleter reports confirmation.
                if (0 == getStory().slides.size()) {
                    if (FileLoader.ensureInternet(this)) {
                        storyDeleter.discardEmptyStory(this, getStory(), new StoryDeleter.Listener() {

                            @Override
                            public void onConfirmed() {
                                NavUtils.navigateUpFromSameTask(StoryEditActivity.this);
                            }
                        });
                    }
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            }
            case R.id.action_share: {
                shareStory();
                return true;
            }
            case R.id.action_delete_whole_story: {
                // Deleting needs connectivity as well. On confirmation the caller gets RESULT_OK
                // with the removed flag set, and the activity finishes.
                if (FileLoader.ensureInternet(this)) {
                    storyDeleter.deleteStory(this, getStory(), new StoryDeleter.Listener() {
                        @Override
                        public void onConfirmed() {
                            setResult(RESULT_OK, new Intent().putExtra("com.zaldaro.removed", true));
                            finish();
                        }
                    });
                }

                return true;
            }
        }
        return true;
    }

    /**
     * Nothing happens when the story is missing from the cache. If the helper reports a new id,
     * onStoryIdChanged resumes the share with the story under that id.
     */
    private void shareStory() {
        Story story = getStory();
        if (null != story) {
            shareHelper.setListener(this);
            shareHelper.share(this, story);
        }
    }

    /**
     * Runs again after every insertion, removal and image replacement, so each call reassigns all
     * listeners, recomputes section visibility and creates a new CameraPicker through
     * setUpButtons.
     */
    private void setUpViews() {

        scrollView = (AccordionScrollView) findViewById(R.id.expandable_scroller);

        slidesGrid = (DynamicGridViewBindable) findViewById(R.id.dynamic_grid);

        // Lock the scroller to the grid
        scrollView.setScroll_lock(slidesGrid);

        slidesView = (ExpandableView) findViewById(R.id.expandable_slides);

        slidesGrid.setWobbleInEditMode(true);

        // After a drag the adapter's order becomes the story's order: the story's own list is
        // emptied and refilled from the adapter items under the lock, then renumbered and saved.
        slidesGrid.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {

                slidesGrid.stopEditMode();

                synchronized (slidesLock) {
                    List<Slide> slides = getSlides();
                    // getSlides returns the story's own list rather than a copy, so clearing and
                    // refilling it reorders the cached story in place.
                    slides.clear();

                    List androidAdapterSlides = ((SlidesDynamicAdapter) slidesGrid.getAdapter()).getItems();
                    slides.addAll(androidAdapterSlides);
                    SlideUtils.numberSlides(getStory());
                }

                saveStory();
            }
        });

        AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press only starts wobble edit mode; returning false leaves the event
                // unconsumed.
                slidesGrid.startEditMode();
                return false;
            }
        };

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Slide slide;
                synchronized (slidesLock) {
                    // position indexes the story's list directly, which lines up with the grid
                    // because the drop listener copies the adapter order back after every drag.
                    slide = getSlides().get(position);
                }

                DialogFragment dialog;
                // A slide without a video ticket is treated as a photo and gets the photo menu;
                // any other slide gets the video menu.
                if (null == slide.video) {
                    dialog = PhotoSlideMenuDialogFragment.newInstance(slide, getStory(), StoryEditActivity.this);
                } else {
                    dialog = VideoSlideMenuDialogFragment.newInstance(slide, getStory(), StoryEditActivity.this);
                }

                // Any menu already shown under the same tag is removed first, so a second tap does
                // not stack two slide menus.
                slideMenuFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SLIDE_MENU_TAG);
                if (null != slideMenuFragment) {
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(slideMenuFragment);
                    transaction.commit();
                }

                dialog.show(getSupportFragmentManager(), SLIDE_MENU_TAG);
                slideMenuFragment = dialog;
            }
        };

        slidesGrid.setOnItemLongClickListener(onItemLongClickListener);
        slidesGrid.setOnItemClickListener(onItemClickListener);

        // Read once per call: with no slides only the add-slides section stays visible, and the
        // slides, soundtrack, info, options and preview sections are hidden.
        final boolean hasSlides = getStory().slides.size() > 0;
        final ExpandableView addSlides = (ExpandableView) findViewById(R.id.expandable_add_slides);
        addSlides.setCallback(scrollView);
        slidesView.setCallback(scrollView);

        slidesView.setVisibility(hasSlides ? View.VISIBLE : View.GONE);

        final ExpandableView soundtrack = (ExpandableView) findViewById(R.id.expandable_soundtrack);
        soundtrack.setCallback(scrollView);
        soundtrack.setVisibility(hasSlides ? View.VISIBLE : View.GONE);

        final ExpandableView info = (ExpandableView) findViewById(R.id.expandable_story_info);
        info.setCallback(scrollView);
        info.setVisibility(hasSlides ? View.VISIBLE : View.GONE);

        final ExpandableView options = (ExpandableView) findViewById(R.id.expandable_options);
        options.setCallback(scrollView);
        options.setVisibility(hasSlides ? View.VISIBLE : View.GONE);

        final Preview preview = (Preview) findViewById(R.id.expandable_preview);
        preview.setCallback(scrollView);
        preview.setVisibility(hasSlides ? View.VISIBLE : View.GONE);
        preview.setListener(new Preview.ToggleListener() {
            @Override
            public void onToggle() {
                showStoryPreview();
            }
        });

        // Makes the share and delete items recompute their visibility from the current slide
        // count.
        ActivityCompat.invalidateOptionsMenu(this);
        scrollView.collectExpandables();

        final boolean hasSlidesFinal = hasSlides;

        // refreshSlides sizes the grid from slidesGrid.getWidth(), which is 0 before the first
        // layout pass; the 100 ms delay lets layout run first. The runnable then opens the slides
        // section, or the add-slides section when the story was empty.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshSlides();
                if (hasSlidesFinal) {
                    scrollView.receive(slidesView);
                } else {
                    scrollView.receive(addSlides);
                }
            }
        }, 100);

        setUpButtons();
    }

    /**
     * Shows the story read-only in the story_details container. Only a background click does
     * anything, by closing the preview; an existing preview is replaced rather than stacked.
     */
    private void showStoryPreview() {
        final StoryDetailsFragment storyDetails = StoryDetailsFragment.newInstance(getStory(), new StoryDetailsFragment.StoryActionListener() {

            @Override
            public void onUnfold(Story story) {
            }

            @Override
            public void onShare(Story story) {
            }

            @Override
            public void onEdit(Story story) {
            }

            @Override
            public void onBackgroundClicked() {
                hideStoryPreview();
            }

            @Override
            public void onRemoveStory(Story story) {
            }
        }, false, true);

        final StoryDetailsFragment fragment = (StoryDetailsFragment) getSupportFragmentManager().findFragmentByTag(STORY_PREVIEW_TAG);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (null != fragment) {
            transaction.replace(R.id.story_details, storyDetails, STORY_PREVIEW_TAG);
        } else {
            transaction.add(R.id.story_details, storyDetails, STORY_PREVIEW_TAG);
        }

        transaction.commit();
    }

    /**
     * Returns true only when a preview fragment was found and removed; the action bar is shown
     * again in that case.
     */
    private boolean hideStoryPreview() {

        boolean result = false;
        final StoryDetailsFragment fragment = (StoryDetailsFragment) getSupportFragmentManager().findFragmentByTag(STORY_PREVIEW_TAG);
        if (null != fragment) {
            getSupportActionBar().show();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.remove(fragment);
            transaction.commit();
            result = true;
        }

        return result;
    }

    /**
     * Never returns null. When the story or its list is missing it returns a fresh empty list, so
     * changes made to that list are not kept anywhere.
     */
    private List<Slide> getSlides() {
        final Story story = getStory();
        List<Slide> slides;

        if (null == story || null == story.slides) {
            AnalyticsHelper.logError("StoryEdit", "null slides");
            slides = new ArrayList<>();
        } else {
            slides = story.slides;
        }

        return slides;
    }

    private void setUpButtons() {
        setUpFacebookButton();
        setUpTumblrButton();
        setUpInstagramButton();
        setUpVkButton();
        setUpMediaButton();
        setUpCameraButton();
        setUpSoundtrack();
        setUpStoryInfo();
        setUpDisplayTime();
    }

    private void showStoryInfoDialog(final StoryInfoDialogFragment.StoryInfoType type) {
        final StoryInfoDialogFragment dialog = StoryInfoDialogFragment.newInstance(type, getStory(), this);

        dialog.show(getSupportFragmentManager(), STORY_INFO_TAG);
    }

    /**
     * Maps the story's slide duration onto the seek bar and back, and binds the animation toggle.
     * Every change is written to the story and marked modified at once.
     */
    private void setUpDisplayTime() {

        final Story story = getStory();

        if (null == story) {
            AnalyticsHelper.logError("STORYOPTIONS", "null story");
        } else {
            TextView displayTimeTextView = (TextView) findViewById(R.id.display_time_text_view);
            displayTimeTextView.setText((int) story.getDuration() + "s");

            SeekBar displayTimeSeekBar = (SeekBar) findViewById(R.id.display_time_seek_bar);

            // Duration to progress: 100 * (d - 1) / 5, so 1 s gives 0, 3 s gives 40 and 6 s gives
            // 100.
            int value = (int) (100 * ((story.getDuration() - 1) / 5.0f));
            displayTimeSeekBar.setProgress(value);
            displayTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Progress to duration, truncated: 40 gives (int) 2.0 + 1 = 3 s, 99 gives
                    // (int) 4.95 + 1 = 5 s, and only 100 reaches 6 s. The 3 s case gives back the
                    // 40 worked out above.
                    int value = (int) (seekBar.getProgress() / 100.0 * 5) + 1;

                    story.setSlideDuration(value);

                    getStoryService().markModified(StoryEditActivity.this, getStory());
                    displayTimeTextView.setText(value + "s");
                }
            });

            final ImageView toggleButton = (ImageView) findViewById(R.id.toggle_button);
            // The button's selected state mirrors the story's animated flag, and each click flips
            // both.
            toggleButton.setSelected(story.isAnimated());

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButton.setSelected(!toggleButton.isSelected());
                    story.setAnimated(toggleButton.isSelected());
                    getStoryService().markModified(StoryEditActivity.this, getStory());
                }
            });
        }
    }

    /**
     * Binds the name and description rows. Text and button open the same dialog; an empty value
     * hides the text and shows a plus icon, a set value shows the text with an edit icon.
     * onAcceptClicked calls this again to redraw.
     */
    private void setUpStoryInfo() {

        final Story story = getStory();

        if (null == story) {
            AnalyticsHelper.logError("STORYINFO", "null story");
        } else {

            View.OnClickListener nameClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showStoryInfoDialog(StoryInfoDialogFragment.StoryInfoType.StoryName);
                }
            };

            View.OnClickListener descriptionClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showStoryInfoDialog(StoryInfoDialogFragment.StoryInfoType.StoryDescription);
                }
            };

            TextView storyNameTextView = (TextView) findViewById(R.id.story_name_value);
            storyNameTextView.setOnClickListener(nameClickListener);
            ImageView storyNameButton = (ImageView) findViewById(R.id.edit_story_name_button);
            storyNameButton.setOnClickListener(nameClickListener);

            if (null != story.title && 0 < story.title.length()) {
                storyNameTextView.setText(story.title);
                storyNameTextView.setVisibility(View.VISIBLE);
                storyNameButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit));
            } else {
                storyNameTextView.setVisibility(View.GONE);
                storyNameButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus_big));
            }

            TextView storyDescriptionTextView = (TextView) findViewById(R.id.story_description_value);
            storyDescriptionTextView.setOnClickListener(descriptionClickListener);
            ImageView storyDescriptionButton = (ImageView) findViewById(R.id.edit_story_description_button);
            storyDescriptionButton.setOnClickListener(descriptionClickListener);

            if (null != story.description && 0 < story.description.length()) {
                storyDescriptionTextView.setText(story.description);
                storyDescriptionTextView.setVisibility(View.VISIBLE);
                storyDescriptionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit));
            } else {
                storyDescriptionTextView.setVisibility(View.GONE);
                storyDescriptionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus_big));
            }
        }
    }

    /**
     * Shows one of two states. With no story, no background audio or no ticket, a placeholder
     * opens the soundtrack picker; otherwise title, artist, edit, delete and play controls are
     * shown. It is called again whenever the soundtrack changes.
     */
    private void setUpSoundtrack() {

        final Story story = getStory();
        final View soundtrackView = findViewById(R.id.soundtrack_view);
        final View anotherSoundtrackView = findViewById(R.id.no_soundtrack_view);

        // Assigned here, so loadAudioCollection and releaseAudioCollection only work after
        // setUpViews has run.
        audioProgressBar = (ProgressBar) findViewById(R.id.sountrack_progress_bar);

        if (null == story || null == story.backgroundAudio || null == story.backgroundAudio.ticket) {
            soundtrackView.setVisibility(View.GONE);
            anotherSoundtrackView.setVisibility(View.VISIBLE);
            anotherSoundtrackView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pickSoundtrack();
                }
            });
        } else {

            soundtrackView.setVisibility(View.VISIBLE);

            final TextView soundtrackNameTextView = (TextView) findViewById(R.id.sountrack_name);
            soundtrackNameTextView.setText(null != story.backgroundAudio.title ? story.backgroundAudio.title : "unknown");

            final TextView soundtrackArtistTextView = (TextView) findViewById(R.id.sountrack_artist);
            soundtrackArtistTextView.setText(null != story.backgroundAudio.author ? story.backgroundAudio.author : "unknown");

            ImageView editButton = (ImageView) findViewById(R.id.edit_sountrack_button);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pickSoundtrack();
                }
            });
            ImageView deleteButton = (ImageView) findViewById(R.id.delete_sountrack_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing backgroundAudio before calling setUpSoundtrack makes the view
                    // switch to its empty state; both the local player and the AudioService stream
                    // are then stopped.
                    story.backgroundAudio = null;
                    setUpSoundtrack();
                    getStoryService().markModified(StoryEditActivity.this, getStory());
                    stopAudio();
                    resetAudioState();
                }
            });
            final ImageView playButton = (ImageView) findViewById(R.id.play_button);
            // Each rebuild of the view starts from Stopped, so the play button shows its play
            // icon.
            audioState = AudioCollectionDialogFragment.AudioState.Stopped;
            updatePlayButton(playButton, findViewById(R.id.frame_progress));
            playButton.setOnClickListener(new View.OnClickListener() {

                // Belongs to this listener instance only, and each setUpSoundtrack call creates a
                // new listener, so the flag starts false after every rebuild.
                private boolean playing = false;

                @Override
                public void onClick(View v) {

                    // A soundtrack with a local file is played with MediaPlayer; otherwise it is
                    // streamed by ticket id through AudioService, and audioState tracks that
                    // stream.
                    if (null != story.backgroundAudio.localPath) {
                        playing = !playing ? true : false;

                        if (playing) {
                            playAudio(story.backgroundAudio.localPath);
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_music_stop));
                        } else {
                            stopAudio();
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_music_play));
                        }
                    } else {
                        String ticketId = story.backgroundAudio.ticket.ticketId;
                        // A tap while streaming stops it: resetAudioState shuts the service down
                        // and the button returns to play.
                        if (AudioCollectionDialogFragment.AudioState.Playing == audioState) {

                            resetAudioState();
                            updatePlayButton(playButton, findViewById(R.id.frame_progress));
                        } else {

                            // Any earlier stream is shut down first, and the percent label starts
                            // at 00.
                            resetAudioState();

                            showPercent(0);
                            audioState = AudioCollectionDialogFragment.AudioState.Playing;
                            updatePlayButton(playButton, findViewById(R.id.frame_progress));
                            {
                                // Playback volume is the service's conversion of 10 dB.
                                AudioService.getInstance().setVolume(AudioService.dbToVolume(10.0f));
                                // The callbacks move audioState between Loading, Stopped and
                                // Playing and redraw the button each time; the one that also shows
                                // the unable-to-play toast covers a failed start.
                                AudioService.getInstance().play(StoryEditActivity.this, ticketId, null, new Runnable() {

                                    @Override
                                    public void run() {
                                        audioState = AudioCollectionDialogFragment.AudioState.Loading;
                                        updatePlayButton(playButton, findViewById(R.id.frame_progress));
                                    }
                                }, new Runnable() {

                                    @Override
                                    public void run() {
                                        audioState = AudioCollectionDialogFragment.AudioState.Stopped;
                                        updatePlayButton(playButton, findViewById(R.id.frame_progress));
                                    }
                                }, new Runnable() {

                                    @Override
                                    public void run() {
                                        audioState = AudioCollectionDialogFragment.AudioState.Stopped;
                                        updatePlayButton(playButton, findViewById(R.id.frame_progress));
                                        Toast.makeText(StoryEditActivity.this, R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
                                    }
                                }, new AudioService.DownloadCallback() {

                                    @Override
                                    public void onFinished(boolean status) {
                                        audioState = AudioCollectionDialogFragment.AudioState.Stopped;
                                        updatePlayButton(playButton, findViewById(R.id.frame_progress));
                                    }

                                    @Override
                                    public void onProgress(final int percent) throws InterruptedException {

                                        // Progress may be reported off the UI thread, so the label
                                        // update is posted with runOnUiThread; views may only be
                                        // touched on the UI thread.
                                        Runnable update = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    showPercent(percent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };

                                        runOnUiThread(update);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        audioState = AudioCollectionDialogFragment.AudioState.Playing;
                                        updatePlayButton(playButton, findViewById(R.id.frame_progress));
                                    }
                                });
                            }
                        }
                    }
                }
            });

            anotherSoundtrackView.setVisibility(View.GONE);
        }
    }

    /**
     * Slides are capped at 30, so the picker is told how many more photos fit: 12 existing slides
     * allow 18. Its result comes back as REQUEST_PICK_PHOTOS.
     */
    private void setUpVkButton() {
        final View btnAddVk = (View) findViewById(R.id.btn_add_vk);

        btnAddVk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showChooser = new Intent(StoryEditActivity.this, VkPickerActivity.class);

                // Restricting number of slides
                final int max_slides = 30;
                int current_slides = getSlideCount();
                int max_photos = max_slides - current_slides;
                showChooser.putExtra("org.obdarix.photopicker.max_photos", max_photos);

                startActivityForResult(showChooser, REQUEST_PICK_PHOTOS);
            }
        });
    }

    /**
     * Same 30-slide budget as the other pickers; the Instagram picker's result also arrives as
     * REQUEST_PICK_PHOTOS.
     */
    private void setUpInstagramButton() {
        final View btnAddInstagram = (View) findViewById(R.id.btn_add_instagram);

        btnAddInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showChooser = new Intent(StoryEditActivity.this, InstagramPickerActivity.class);

                // Restricting number of slides
                final int max_slides = 30;
                int current_slides = getSlideCount();
                int max_photos = max_slides - current_slides;
                showChooser.putExtra("org.obdarix.photopicker.max_photos", max_photos);

                startActivityForResult(showChooser, REQUEST_PICK_PHOTOS);
            }
        });
    }

    /**
     * Same 30-slide budget; the Tumblr picker's result also arrives as REQUEST_PICK_PHOTOS.
     */
    private void setUpTumblrButton() {
        final View btnAddTumblr = (View) findViewById(R.id.btn_add_tumblr);

        btnAddTumblr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showChooser = new Intent(StoryEditActivity.this, TumblrPickerActivity.class);

                // Restricting number of slides
                final int max_slides = 30;
                int current_slides = getSlideCount();
                int max_photos = max_slides - current_slides;
                showChooser.putExtra("org.obdarix.photopicker.max_photos", max_photos);

                startActivityForResult(showChooser, REQUEST_PICK_PHOTOS);
            }
        });
    }

    /**
     * Same 30-slide budget; the Facebook picker's result also arrives as REQUEST_PICK_PHOTOS.
     */
    private void setUpFacebookButton() {
        final View btnAddFacebook = (View) findViewById(R.id.btn_add_facebook);

        btnAddFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showChooser = new Intent(StoryEditActivity.this, FacebookPickerActivity.class);

                // Restricting number of slides
                final int max_slides = 30;
                int current_slides = getSlideCount();
                int max_photos = max_slides - current_slides;
                showChooser.putExtra("org.obdarix.photopicker.max_photos", max_photos);

                startActivityForResult(showChooser, REQUEST_PICK_PHOTOS);
            }
        });
    }

    /**
     * The gallery takes the remaining budget under the MAX_SLIDES extra and uses request code
     * 1005, whose result carries a Parcelable list under CONTENT.
     */
    private void setUpMediaButton() {
        final View btnAddFacebook = (View) findViewById(R.id.my_photos_button);

        btnAddFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaIntent = new Intent(StoryEditActivity.this, MediaGalleryActivity.class);
                int max_slides = 30;
                int current_slides = getSlideCount();
                int max_photos = max_slides - current_slides;
                mediaIntent.putExtra("MAX_SLIDES", max_photos);
                startActivityForResult(mediaIntent, 1005);
            }
        });
    }

    /**
     * The button is hidden on devices without a camera. The picker is given both capture codes, so
     * its results come back as REQUEST_CAPTURE_PHOTO or REQUEST_CAPTURE_VIDEO.
     */
    private void setUpCameraButton() {

        Button cameraButton = (Button) findViewById(R.id.capture_new_media_button);

        cameraPicker = new CameraPicker(this, REQUEST_CAPTURE_PHOTO, REQUEST_CAPTURE_VIDEO);
        cameraButton.setVisibility(cameraPicker.hasCamera() ? View.VISIBLE : View.GONE);

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cameraPicker.showPicker();
            }
        });
    }

    /**
     * Called from the photo or video choice dialog that cameraPicker.showPicker presents.
     */
    @Override
    public void onPhotoRequested() {
        cameraPicker.takePhoto();
    }

    @Override
    public void onVideoRequested() {
        cameraPicker.recordVideo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The share helper sees every result, whatever the code or outcome, before any other
        // handling.
        shareHelper.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results skip all slide handling and go straight to the base class.
        if (RESULT_OK == resultCode) {

            final Story story = getStory();

            switch (requestCode) {
                case REQUEST_CAPTURE_PHOTO:
                    // The photo's location comes from the picker rather than the result intent. It
                    // is inserted with explicitRefresh true, so the story is saved right after.
                    Uri uri = cameraPicker.getCapturedUri();
                    AnalyticsHelper.logInfo("", "uri = " + uri);
                    insertUriSlide(story, uri);
                    return;
                case REQUEST_CAPTURE_VIDEO:
                    // The video's content URI comes from the result intent and is resolved through
                    // the media store by uploadFromUri.
                    AnalyticsHelper.logInfo("", "uri = " + data.getData());
                    uploadFromUri(data.getData());
                    return;
                case REQUEST_SOUNDTRACK:

                    // The chosen soundtrack is stored with a fixed volume of 10, the view is
                    // rebuilt, and the story is saved.
                    final AudioEntity entity = (AudioEntity) data.getSerializableExtra("com.zaldaro.AUDIO");

                    AnalyticsHelper.logError("", "SOUNDTRACK PATH = " + entity.path);
                    AnalyticsHelper.logError("", "SOUNDTRACK ID = " + entity.id);

                    setSoundtrack(entity.id, entity.path, entity.author, entity.song, 10.0f);
                    setUpSoundtrack();
                    saveStory();

                    AnalyticsHelper.logError("", "story background_audio = " + story.backgroundAudio);

                    return;
                // A successful crop breaks out of the switch and so also reaches
                // super.onActivityResult; with no path or no remembered slide it returns at once.
                // The cast assumes the photo slide menu is the current menu.
                case REQUEST_CROP:

                    String str = data.getStringExtra("image-path");
                    if (null != str && null != cropSlide) {
                        this.replaceSlideImage(cropSlide, str);
                        PhotoSlideMenuDialogFragment fragment = (PhotoSlideMenuDialogFragment) slideMenuFragment;
                        fragment.resizeThumbnail();
                        break;
                    }

                    return;
                case REQUEST_FILTER:

                    // The filtered image's file path is taken from the result URI and applied to
                    // the slide remembered in filterSlide.
                    Uri uriFM = data.getData();
                    String str1 = uriFM.getPath();
                    if (null != str1 && null != filterSlide) {
                        this.replaceSlideImage(filterSlide, str1);
                        PhotoSlideMenuDialogFragment fragmentFM = (PhotoSlideMenuDialogFragment) slideMenuFragment;
                        fragmentFM.resizeThumbnail();
                        break;
                    }

                    return;
                // The thumbnail is redrawn only when a photo menu is open; the story is saved in
                // every case and the result also reaches the base class.
                case REQUEST_EDIT_TEXT:
                    if (slideMenuFragment instanceof PhotoSlideMenuDialogFragment) {
                        PhotoSlideMenuDialogFragment fragmentFM = (PhotoSlideMenuDialogFragment) slideMenuFragment;
                        fragmentFM.resizeThumbnail();
                    }
                    saveStory();
                    break;
                case REQUEST_PICK_PHOTOS:
                    importPhotos(data.getStringArrayExtra("photos"));
                    return;
                case 1005:
                    insertContent(data.<Parcelable>getParcelableArrayListExtra("CONTENT"));
                    return;
                case REQUEST_SOUND_EDIT:

                    // The slide is found by its list position; the default of -1 makes getSlideAt
                    // return null and nothing changes.
                    final long slidePosition = data.getLongExtra("com.zaldaro.slide_position", -1);
                    final Slide slide = getSlideAt((int) slidePosition);

                    if (null != slide) {

                        // An added narration goes through attachMedia as Audio, which reuses a
                        // ticket with the same path or creates and stores one.
                        if (data.getBooleanExtra("com.zaldaro.audio_added", false)) {
                            MediaInfo i = new MediaInfo();
                            i.type = MediaType.Audio;
                            i.path = data.getStringExtra("com.zaldaro.AUDIO_PATH");
                            i.mediaId = data.getLongExtra("com.zaldaro.audio_media_id", 0);
                            attachMedia(slide, i);
                        }

                        // Removing narration clears the slide's audio; attachTicket with a null
                        // ticket changes nothing but still refreshes the grid.
                        if (data.getBooleanExtra("com.zaldaro.audio_removed", false)) {
                            slide.audio = null;
                            attachTicket(slide, null);
                        }

                        final boolean removeAudioChanged = data.getBooleanExtra("com.zaldaro.remove_audio_changed", false);
                        final boolean removeAudio = data.getBooleanExtra("com.zaldaro.remove_audio", false);

                        // When the remove-audio choice changed on a video slide, a new video
                        // ticket is built with the returned trim bounds and the new strip-audio
                        // flag.
                        if (removeAudioChanged && null != slide.video) {
                            try {
                                VideoTranscodingParameters parameters = slide.video.getVideoParameters();

                                // attachVideo keeps the source file path in the parameters' codec
                                // field, so passing parameters.codec here hands back the original
                                // source video.
                                attachVideoWithTrim(slide, data.getIntExtra("com.zaldaro.trim_start", -1), data.getIntExtra("com.zaldaro.trim_end", -1), removeAudio, null != parameters ? parameters.codec : null, slide.video.getOffset(), null);
                            } catch (DeserializeException e) {
                                AnalyticsHelper.logDebug("STORY_DETAILS", "internal error on video edit. ", e);
                            }
                        }

                        saveStory();
                    }
                    return;
                case REQUEST_TRIM:

                    final long slidePositionTrim = data.getLongExtra("com.zaldaro.slide_position", -1);
                    final Slide slideTrim = getSlideAt((int) slidePositionTrim);

                    if (null != slideTrim) {

                        final boolean trimmed = data.getBooleanExtra("com.zaldaro.trimmed", false);

                        // Only an actual trim of a video slide rebuilds its ticket; the
                        // strip-audio flag is kept from the previous parameters.
                        if (trimmed && null != slideTrim.video) {

                            try {
                                VideoTranscodingParameters parameters = slideTrim.video.getVideoParameters();

                                // A first-frame image from the trim screen, if any, is moved next
                                // to the new video's temporary file by attachVideo.
                                String firstImage = data.getStringExtra("com.zaldaro.FIRST_IMAGE");

                                attachVideoWithTrim(slideTrim, trimmed ? data.getIntExtra("com.zaldaro.trim_start", -1) : -1, trimmed ? data.getIntExtra("com.zaldaro.trim_end", -1) : -1, null != parameters ? parameters.stripAudio : false, null != parameters ? parameters.codec : null, slideTrim.video.getOffset(), firstImage);
                            } catch (DeserializeException e) {
                                AnalyticsHelper.logDebug("STORY_DETAILS", "internal error on video edit. ", e);
                            }
                            saveStory();

                        }
                    }

                    return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a download of remote photos. Each URL is paired with its extension for the loader
     * dialog, and pendingUrls keeps them all so the loading-complete broadcast can turn the cached
     * files into slides. An empty array shows no dialog.
     */
    private void importPhotos(String[] photos) {

        final HashSet<Pair<String, String>> urls = new HashSet<>();

        pendingUrls.clear();

        for (String url : photos) {
            urls.add(new Pair<String, String>(url, getExtension(url)));
            pendingUrls.add(url);
        }
        if (0 != urls.size()) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    OfflineLoaderDialogFragment fragment = OfflineLoaderDialogFragment.newInstance(StoryEditActivity.this, urls, "IMPORT");
                    fragment.show(getSupportFragmentManager(), "IMPORT_PHOTOS");
                }
            });
        }
    }

    /**
     * Looks up each URL's cached file using the same extension the download used; URLs with no
     * cached file are skipped. The surviving file URIs go through insertContent, where they are
     * inserted as images.
     */
    protected void importFilePaths(ArrayList<String> filePaths) {
        CacheStore cacheStore = CacheStore.getInstance(this);
        ArrayList<Parcelable> uris = new ArrayList<>();
        for (String url : filePaths) {
            String extension = getExtension(url);
            String resolvePath = cacheStore.getPath(url, extension);
            if (null != resolvePath) {
                uris.add(Uri.fromFile(new File(resolvePath)));
            }
        }

        insertContent(uris);
    }

    /**
     * A resolved capture is wrapped as gallery Content, so it goes through the same batch
     * insertion and 30-slide cap as gallery picks; an unresolved URI only shows an error dialog.
     */
    protected void uploadFromUri(final Uri data) {
        final MediaInfo info = getMediaInfo(data);

        if (null == info) {
            new AlertDialog.Builder(StoryEditActivity.this)
                    .setCancelable(true)
                    .setTitle(R.string.insert_error)
                    .setMessage(R.string.unable_to_get_local_media_info)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {

            ArrayList<Parcelable> uris = new ArrayList<>();
            Content content = (MediaType.Image == info.type) ? new PhotoContent() : new VideoContent();
            content.data = info.path;
            content.id = info.mediaId;

            uris.add(content);

            insertContent(uris);
        }
    }

    /**
     * Tries the image columns first and falls back to video; each lookup rejects the other media
     * type by its MIME type.
     */
    private MediaInfo getMediaInfo(final Uri data) {
        if (null == data) {
            return null;
        }

        MediaInfo result = getImageInfo(data);
        if (null == result) {
            result = getVideoInfo(data);
        }

        return result;
    }

    /**
     * Resolves a content URI to a video file path and media-store id, and returns null when the
     * row is missing, is an image, lacks the needed columns or is too large.
     */
    private MediaInfo getVideoInfo(final Uri data) {
        final ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(data, null, null, null, null);
            if (null == cursor || !cursor.moveToFirst()) {
                return null;
            }

            final int columnData = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            final int columnId = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
            final int columnMime = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

            if (-1 != columnMime) {
                final String mimeType = cursor.getString(columnMime);

                if (mimeType.contains("image")) {
                    return null;
                }
            }

            if (-1 == columnData || -1 == columnId) {
                return null;
            }

            final String filePath = cursor.getString(columnData);
            final Long videoId = cursor.getLong(columnId);

            final long videoSize = new File(filePath).length();
            // 200 * 3 * 1024 * 1024 = 629,145,600 bytes, which still fits in an int before it is
            // widened to long.
            final long MAX_SIZE = 200 * 3 * 1024 * 1024; // 600 Mb

            // An oversize file only shows a toast, then falls through to the final return null.
            if (MAX_SIZE < videoSize) {
                Toast.makeText(StoryEditActivity.this, "Restricted, size limit of 600 MB reached: " + FormatUtils.formatSize(videoSize), Toast.LENGTH_LONG).show();
            } else {
                final MediaInfo result = new MediaInfo();
                result.type = MediaType.Video;
                result.path = filePath;
                result.mediaId = videoId;

                return result;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Resolves a content URI to an image path and id using a fixed projection, and returns null
     * for a missing row, a video row or missing columns.
     */
    private MediaInfo getImageInfo(final Uri data) {
        final String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.MIME_TYPE};
        final ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(data, filePathColumn, null, null, null);

            if (null == cursor) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            final int columnMime = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
            if (-1 != columnMime) {
                final String mimeType = cursor.getString(columnMime);

                if (mimeType.contains("video")) {
                    return null;
                }
            }

            final int columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int columnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            if (-1 == columnData || -1 == columnId) {
                return null;
            } else {

                final MediaInfo result = new MediaInfo();
                result.type = MediaType.Image;
                result.path = cursor.getString(columnData);
                // The id column is read as an int and widened to Long for MediaInfo.
                result.mediaId = (long) cursor.getInt(columnId);

                return result;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a batch of gallery Content items or file URIs. Work is posted to the UI thread; any
     * old progress dialog is hidden before a new one is shown, so only one carries the tag.
     * Tickets are built on a background thread, and views are rebuilt once the batch is done.
     */
    private void insertContent(final List<Parcelable> data) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                hideInsertProgress();
                showInsertProgress();

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return insertSlidesInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        onInsertionDone(aVoid);
                    }

                    protected Void insertSlidesInBackground(Void... params) {
                        AnalyticsHelper.logInfo("INSERTING", "Inserting slides...");
                        Story story = getStory();
                        if (null != story) {

                            int maxSlides = 30;
                            // The count is taken once and counted down locally, because slides
                            // added in this loop join the list only later, on the UI thread.
                            int currentSlides = maxSlides - getSlideCount();

                            for (Parcelable o : data) {

                                // Post-decrement check: with 28 slides the budget is 2, the first
                                // two items pass (2 then 1), and the third sees 0 and stops the
                                // loop.
                                if (0 >= currentSlides--) {
                                    break;
                                }

                                // A URI is always treated as an image file; Content keeps its own
                                // photo or video type.
                                if (o instanceof Uri) {
                                    Uri uri = (Uri) o;
                                    insertUriSlide(story, uri);
                                } else if (o instanceof Content) {
                                    Content content = (Content) o;
                                    AnalyticsHelper.logInfo("CONTENT", "bucketId: " + content.bucketId + ", " + content.id + ", type: " + content.type + ", data: " + content.data);
                                    insertContentSlide(story, content);
                                }
                            }

                            SlideUtils.numberSlides(story);
                        }
                        return null;
                    }

                    // Runs on the UI thread after the loop's runOnUiThread posts, which were
                    // queued first, so the grid is rebuilt, renumbered and saved with every new
                    // slide in place.
                    protected void onInsertionDone(Void aVoid) {
                        AnalyticsHelper.logInfo("INSERTING", "Refreshing...");
                        setUpViews();
                        refreshSlides();
                        SlideUtils.numberSlides(getStory());
                        saveStory();
                        onSlidesUpdated();
                        AnalyticsHelper.logInfo("INSERTING", "Refreshed...");
                        hideInsertProgress();
                    }
                };

                asyncTask.execute();
            }
        });
    }

    /**
     * Read under the lock because it is also called from the insertion background thread.
     */
    private int getSlideCount() {
        synchronized (slidesLock) {
            return getSlides().size();
        }
    }

    private void onSlidesUpdated() {
    }

    /**
     * Needs connectivity. The selector receives the current ticket id, empty when there is no
     * soundtrack, and the local path, so it can show the current choice; the result arrives as
     * REQUEST_SOUNDTRACK.
     */
    public void pickSoundtrack() {

        if (FileLoader.ensureInternet(this)) {

            final Story story = getStory();

            if (null != story) {

                String audioId = "";
                Intent intent = new Intent(this, SelectSoundtrackActivity.class);

                if (null != story.backgroundAudio && null != story.backgroundAudio.ticket) {
                    audioId = story.backgroundAudio.ticket.ticketId;
                }

                AudioEntity entity = new AudioEntity();
                entity.id = audioId;
                // The stored local path, or null when there is no soundtrack or no local file.
                entity.path = null != story.backgroundAudio ? story.backgroundAudio.localPath : null;

                intent.putExtra("com.zaldaro.AUDIO", entity);
                startActivityForResult(intent, REQUEST_SOUNDTRACK);
            }
        }
    }

    /**
     * Switches the activity to the new id, rebuilds the grid, opens the slides section and lets
     * the share helper continue with the story under that id.
     */
    @Override
    public void onStoryIdChanged(long id) {
        storyId = id;
        refreshSlides();
        scrollView.receive(slidesView);

        shareHelper.continueShare(this, getStory());
    }

    @Override
    public void onCancelClicked(StoryInfoDialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Stores the dialog's text as given, empty text included, then marks the story modified and
     * redraws the info rows.
     */
    @Override
    public void onAcceptClicked(StoryInfoDialogFragment dialog, String str, StoryInfoDialogFragment.StoryInfoType type) {
        Story story = getStory();

        switch (type) {
            case StoryDescription:
                story.description = str;
                break;
            case StoryName:
                story.title = str;
                break;
        }

        getStoryService().markModified(this, getStory());
        setUpStoryInfo();
        dialog.dismiss();
    }

    /**
     * Only VIDEO content becomes a video slide; every other type is treated as an image.
     * explicitRefresh is false because the batch saves once when it finishes.
     */
    private boolean insertContentSlide(Story story, Content content) {

        MediaInfo info = new MediaInfo();
        info.path = content.data;
        info.type = (Content.ContentType.VIDEO == content.type) ? MediaType.Video : MediaType.Image;
        info.mediaId = content.id;

        return insertMediaSlide(story, info, false);
    }

    /**
     * Every URI here becomes an image slide built from its path; the story is saved right after
     * insertion.
     */
    private boolean insertUriSlide(Story story, Uri uri) {

        MediaInfo info = buildUriMediaInfo(uri);
        AnalyticsHelper.logError("", "LocalMediaInfo = " + info);
        return insertMediaSlide(story, info, true);
    }

    /**
     * Builds a slide, attaches its media on the calling thread, then adds it to the list on the UI
     * thread. Returns false only for null info; a slide whose file could not be read is still
     * added.
     */
    private boolean insertMediaSlide(final Story story, MediaInfo info, final boolean explicitRefresh) {
        if (null == info) {
            return false;
        }

        final Slide slide = new Slide();
        // The index is the count at call time; slides of one batch can share it until
        // SlideUtils.numberSlides renumbers the list.
        slide.index = (long) getSlideCount();
        slide.text = "";

        attachMedia(slide, info);

        // The list is changed only on the UI thread and under the lock, because the grid adapter
        // reads the same list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (slidesLock) {
                    List<Slide> slides = getSlides();
                    slides.add(slide);
                }
                refreshSlides();
                setUpViews();

                if (explicitRefresh) {
                    saveStory();
                    onSlidesUpdated();
                }
            }
        });
        return true;
    }

    /**
     * Gives a slide its media ticket, reusing a stored ticket when one fits. Images reuse a
     * matching ticket only if its file exists and is not empty; videos reuse any matching ticket;
     * other types, which is Audio here, are looked up by path or created and stored. The store is
     * always closed in finally.
     */
    public void attachMedia(final Slide slide, final MediaInfo info) {
        if (null == slide || null == info) {
            return;
        }

        TicketStore store = null;
        try {
            store = TicketStore.open(this);

            switch (info.type) {
                case Image: {
                    UploadTicket existingTicket = store.findMatchingTicket(info.path);

                    // A matching ticket is ignored when its file name is missing, is not a regular
                    // file or has zero length, so a new image ticket is built from the source
                    // path.
                    if (null == existingTicket || null == existingTicket.fileName || !new File(existingTicket.fileName).isFile() || 0 >= new File(existingTicket.fileName).length()) {
                        slide.video = null;
                        // New photo slides start animated with the normal slide duration, and any
                        // video ticket is dropped.
                        slide.isAnimated = true;
                        slide.durationSeconds = SlideDuration.normal.getSeconds();
                        attachImage(store, slide, info.path, true);
                    } else {
                        attachTicket(slide, existingTicket);
                    }

                    break;
                }
                case Video: {
                    UploadTicket existingTicket = store.findMatchingTicket(info.path);

                    if (null == existingTicket) {
                        // A new video slide drops any image ticket before attachVideo builds the
                        // video ticket; trim bounds of -1 and false for audio removal go into its
                        // parameters.
                        slide.image = null;
                        attachVideo(store, slide, -1, -1, false, info.path, info.mediaId, null);
                    } else {
                        attachTicket(slide, existingTicket);
                    }

                    break;
                }
                default: {
                    UploadTicket existingTicket = store.findByPath(info.path);

                    if (null == existingTicket) {
                        String extension = StringUtils.getFileExtension(info.path);
                        existingTicket = SlideUtils.createTicket(slide, extension, info.type, info.path, info.mediaId);
                        // Tickets carry the story title in checksum and the date suffix in
                        // contentType.
                        existingTicket.checksum = getStoryTitle();
                        existingTicket.contentType = getDateSuffix();

                        store.insert(existingTicket);
                    }

                    attachTicket(slide, existingTicket);
                }
            }
        } finally {
            TicketStore.closeDatabase(store);
        }
    }

    /**
     * Opens the ticket store just for attachVideo and always closes it afterwards.
     */
    private void attachVideoWithTrim(Slide slide, int start, int end, boolean removeAudio, String codec, Long offset, String firstImage) {
        TicketStore store = null;
        try {
            store = TicketStore.open(this);
            attachVideo(store, slide, start, end, removeAudio, codec, offset, firstImage);
        } finally {
            TicketStore.closeDatabase(store);
        }
    }

    /**
     * Leaves the slide unchanged, apart from a log entry, when the source file cannot be read.
     * Otherwise the slide gets a new video ticket aimed at a fresh temporary .mp4 path, with the
     * source path, trim bounds and strip-audio flag serialized into its transcoding data.
     */
    private void attachVideo(TicketStore store, final Slide slide, int start, int end, boolean removeAudio, String videoPath, Long mediaId, String firstImage) {
        if (null != slide) {
            boolean exists = SlideUtils.isReadableFile(videoPath);

            if (exists) {

                final VideoTranscodingParameters rawVideo = new VideoTranscodingParameters();
                // The source path travels in codec and the trim start and end in width and height,
                // and REQUEST_SOUND_EDIT and REQUEST_TRIM read codec back as the source.
                rawVideo.codec = videoPath;
                rawVideo.width = start;
                rawVideo.height = end;
                rawVideo.stripAudio = removeAudio;

                final String tempPath = ServerConfig.createTempFileName(this, ".mp4");
                slide.video = SlideUtils.createTicket(slide, "mp4", MediaType.Video, tempPath, mediaId);

                if (null != firstImage) {
                    // Moves the first-frame image to the temporary video path plus .jpg; the
                    // outcome of renameTo is not checked.
                    new File(firstImage).renameTo(new File(tempPath + ".jpg"));
                }

                slide.video.transcodingData = BundleUtils.toByteArray(rawVideo);
                slide.video.checksum = getStoryTitle();
                slide.video.contentType = getDateSuffix();

                store.insert(slide.video);
            } else {
                AnalyticsHelper.logError("ERROR", "!media_exists");
            }
        }
    }

    /**
     * Builds a new image ticket for the slide. With rotate true the output goes to a new temporary
     * .jpg and progressive is false; with rotate false the source file itself is the output and
     * progressive is true. Every caller here passes true. An unreadable file leaves the slide
     * unchanged.
     */
    private void attachImage(TicketStore store, Slide slide, String file, boolean rotate) {
        if (null != slide) {
            boolean exists = SlideUtils.isReadableFile(file);

            if (exists) {

                final ImageTranscodingParameters rawImage = new ImageTranscodingParameters();
                rawImage.format = file;
                rawImage.progressive = !rotate;

                final String imagePath = rotate ? ServerConfig.createTempFileName(this, ".jpg") : file;

                slide.image = SlideUtils.createTicket(slide, "jpg", MediaType.Image, imagePath, null);
                slide.image.transcodingData = BundleUtils.toByteArray(rawImage);
                slide.image.checksum = getStoryTitle();
                slide.image.contentType = getDateSuffix();

                store.insert(slide.image);

            }
        }
    }

    /**
     * Falls back to the unnamed string when the story is missing or has no title or an empty one.
     */
    private String getStoryTitle() {
        final Story story = getStory();
        return null != story && null != story.title && !story.title.isEmpty() ? story.title : getString(R.string.unnamed);
    }

    private String getDateSuffix() {
        return buildDateSuffix(this);
    }

    /**
     * Puts a ticket on a slide or on the story. On a slide, image and video exclude each other
     * while audio sits alongside; on a story it becomes the background audio ticket, creating
     * BackgroundAudio when needed. A null ticket changes nothing but still refreshes the grid.
     */
    public void attachTicket(final Object media, UploadTicket ticket) {
        try {
            if (null != ticket) {
                if (media instanceof Slide) {
                    final Slide slide = (Slide) media;

                    switch (ticket.mediaType) {
                        case Image:
                            slide.video = null;
                            slide.image = ticket;
                            break;
                        case Video:
                            slide.video = ticket;
                            slide.image = null;
                            break;
                        case Audio:
                            slide.audio = ticket;
                            break;
                        default:
                            // A ticket of any other media type returns here, which also skips the
                            // grid refresh below.
                            return;
                    }
                } else if (media instanceof Story) {
                    final Story story = (Story) media;

                    if (null == story.backgroundAudio) {
                        story.backgroundAudio = new BackgroundAudio();
                    }

                    story.backgroundAudio.ticket = ticket;
                }

            }

            // Callers may run on the insertion background thread, so the refresh is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSlides();
                }
            });
        } catch (Exception e) {
            AnalyticsHelper.logDebug("IMAGE", "service exception", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(StoryEditActivity.this, getString(R.string.unable_to_visualize_slide), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Uses the URI's path as the file path, so it fits file URIs; the type is always Image and the
     * media id is -1.
     */
    private MediaInfo buildUriMediaInfo(final Uri data) {
        final MediaInfo result = new MediaInfo();
        result.path = data.getPath();
        result.type = MediaType.Image;

        result.mediaId = -1L;
        return result;
    }

    Long getStoryId() {
        return storyId;
    }

    /**
     * Looks the story up in the cache on every call, so a change of storyId takes effect at once;
     * returns null when there is no id or nothing is cached under it.
     */
    private Story getStory() {

        Story result = null;
        Long storyId = getStoryId();

        if (null == storyId) {
            AnalyticsHelper.logError("StoryDetailsFragment", "null == storyId");
        } else {
            result = StoryService2.getCachedStory(storyId);
        }

        return result;
    }

    private void showInsertProgress() {
        ProgressDialogFragment.showProgress(this, R.string.insert_slides_title, R.string.insert_slides_message, INSERT_SLIDES_TAG);
    }

    private void hideInsertProgress() {
        ProgressDialogFragment.hideProgress(this, INSERT_SLIDES_TAG);
    }

    /**
     * Returns the text after the last dot, cut at any query string, or jpg when there is no dot:
     * photo.png?w=10 gives png. When the only dot sits earlier in the URL, everything after it
     * comes back.
     */
    private String getExtension(final String originalUrl) {
        String result = null;
        int extensionPos = originalUrl.lastIndexOf('.');

        if (extensionPos == -1) {
            result = "jpg";
        } else {
            extensionPos++; // skip the dot

            result = originalUrl.substring(extensionPos);

            // some image urls may also contain arguments starting from '?'
            final int argsStartPos = result.indexOf('?');

            if (-1 != argsStartPos) {
                result = result.substring(0, argsStartPos);
            }
        }

        return result;
    }

    /**
     * Only marks the story modified through the service; nothing happens when the story is not in
     * the cache.
     */
    protected void saveStory() {

        Story story = getStory();
        if (null != story) {
            getStoryService().markModified(this, story);
        }
    }

    @Override
    public StoryService getStoryService() {
        return StoryService.getInstance(this);
    }

    /**
     * Builds the grid and the views for an existing story, and only logs when the id does not
     * resolve.
     */
    void initStory() {
        Story story = getStory();

        if (null == story) {
            AnalyticsHelper.logError("STORYEDIT", "null story");
        } else {
            refreshSlides();
            setUpViews();
        }

    }

    /**
     * Builds a new adapter over the story's own slide list on every call, passing the column
     * count, whether the story is the user's own and the shared cache manager, then resizes the
     * grid to fit.
     */
    public void refreshSlides() {
        Story story = getStory();

        if (null != story && null != story.user && null != story.user.username) {
            final boolean ownStory = story.user.username.equals(getStoryService().getUser().username);
        }

        synchronized (slidesLock) {
            slidesGrid.setAdapter(new SlidesDynamicAdapter(this, getSlides(), getGridColumns(), slidesGrid, getStoryService().isOwnStory(story), cacheManager));
        }
        updateGridHeight();
    }

    /**
     * The grid gets an explicit height fitting every row of square cells. Rows are rounded up: 7
     * slides in 3 columns give 3 rows, and a width of 900 gives 3 * 900 / 3 = 900. No slides give
     * height 0.
     */
    private void updateGridHeight() {
        int columns = getGridColumns();
        int width = slidesGrid.getWidth();
        int rows = (getSlideCount() + columns - 1) / columns;
        int height = rows * width / columns;

        AnalyticsHelper.logDebug("GRID", "columns: " + columns + ", height: " + height);

        slidesGrid.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        slidesGrid.requestLayout();
    }

    private int getGridColumns() {
        return getResources().getInteger(R.integer.grid_columns);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases whatever the grid adapters registered with the cache manager.
        cacheManager.detachAll();
    }

    /**
     * Back first leaves drag edit mode. Otherwise an empty story must be confirmed for discarding,
     * which needs connectivity; without it the press does nothing.
     */
    @Override
    public void onBackPressed() {

        if (slidesGrid.isEditMode()) {
            slidesGrid.stopEditMode();
        } else {

            if (0 == getStory().slides.size()) {
                if (FileLoader.ensureInternet(this)) {
                    storyDeleter.discardEmptyStory(this, getStory(), new StoryDeleter.Listener() {

                        @Override
                        public void onConfirmed() {
                            StoryEditActivity.super.onBackPressed();
                        }
                    });
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is registered on every resume and dropped in onPause, so a
        // loading-complete broadcast sent while paused is not received. Only broadcasts that carry
        // a TAG extra start importFilePaths.
        registerReceiver(loadingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.zaldaro.LOADING_COMPLETE") && intent.hasExtra("TAG")) {
                    importFilePaths(pendingUrls);
                }
            }
        }, new IntentFilter() {
            {
                addAction("com.zaldaro.LOADING_COMPLETE");
            }
        });
    }

    @Override
    protected void onPause() {

        // Unregisters the receiver, dismisses any deleter dialog and stops both the local player
        // and the streamed soundtrack before the base class pauses.
        if (null != loadingReceiver) {
            unregisterReceiver(loadingReceiver);
            loadingReceiver = null;
        }

        storyDeleter.dismiss(this);

        stopAudio();
        resetAudioState();

        super.onPause();
    }

    /**
     * Handles three cases. A local path is attached as a file ticket; no local path and an empty
     * or null url clears the soundtrack; otherwise a remote ticket is made whose id is the url and
     * whose sizes are zero. Artist and title are applied whenever a soundtrack remains.
     */
    void setSoundtrack(String url, String localPath, String artist, String initialTitle, float volume) {
        final Story thisStory = getStory();
        if (null != thisStory) {

            if (null != localPath) {

                MediaInfo info = new MediaInfo();
                info.type = MediaType.Audio;
                info.path = localPath;
                info.mediaId = -1L;

                attachSoundtrack(thisStory, info, volume);

                // attachSoundtrack, through attachTicket, creates backgroundAudio when missing,
                // and this line depends on that.
                thisStory.backgroundAudio.localPath = localPath;
                applySoundtrackInfo(artist, initialTitle, thisStory);
            } else if (null == url || url.length() <= 0) {
                thisStory.backgroundAudio = null;
                saveStory();
            } else {
                final UploadTicket ticket = new UploadTicket();

                ticket.ticketId = url;
                ticket.storedSize = 0L;
                ticket.totalSize = 0L;
                ticket.mediaType = MediaType.Audio;
                ticket.checksum = getStoryTitle();
                ticket.contentType = getDateSuffix();

                if (null == thisStory.backgroundAudio) {
                    thisStory.backgroundAudio = new BackgroundAudio();
                }
                thisStory.backgroundAudio.ticket = ticket;
                thisStory.backgroundAudio.volumeLevel = volume;

                thisStory.backgroundAudio.localPath = localPath;
                applySoundtrackInfo(artist, initialTitle, thisStory);
            }
        }
    }

    private void applySoundtrackInfo(String artist, String initialTitle, final Story thisStory) {
        if (null != thisStory.backgroundAudio) {
            thisStory.backgroundAudio.author = artist;
            thisStory.backgroundAudio.title = initialTitle;
        }
    }

    /**
     * Reuses a stored ticket with the same path or creates and stores one, attaches it to the
     * story, sets the volume and saves. A null info does nothing.
     */
    public void attachSoundtrack(Story story, MediaInfo info, float volume) {
        if (null == info) {
            return;
        }

        TicketStore store = null;
        try {
            store = TicketStore.open(this);

            UploadTicket existingTicket = store.findByPath(info.path);

            if (null == existingTicket) {
                String extension = StringUtils.getFileExtension(info.path);
                existingTicket = SlideUtils.createTicket(getStory(), extension, info.type, info.path, info.mediaId);
                existingTicket.checksum = getStoryTitle();
                existingTicket.contentType = getDateSuffix();

                store.insert(existingTicket);
            }

            attachTicket(story, existingTicket);
            story.backgroundAudio.volumeLevel = volume;
            saveStory();
        } finally {
            TicketStore.closeDatabase(store);
        }
    }

    @Override
    public void onNarrationClicked(final Slide slide) {
        openSoundEdit(slide);
    }

    /**
     * The text editor receives the slide's index and the story id; its result only triggers a
     * thumbnail redraw and a save.
     */
    @Override
    public void onEditTextClicked(Slide slide) {

        Intent intent = new Intent(this, EditSlideTextActivity.class);

        intent.putExtra("SLIDE_INDEX", slide.index.intValue());
        intent.putExtra("STORY_ID", getStory().storyId);

        startActivityForResult(intent, REQUEST_EDIT_TEXT);
    }

    @Override
    public void onCrop(final Slide slide) {
        startCrop(slide);
    }

    /**
     * Copies the slide's image into a new file in the crop directory and starts the crop activity
     * on the copy. The bitmap is written as PNG into a file named with a .JPG suffix; the quality
     * of 90 has no effect for PNG. Any read or write failure shows a toast and starts nothing.
     */
    private void startCrop(final Slide slide) {

        this.cropSlide = slide;
        String imagePath = getSlideImagePath(slide);

        File photo = null;

        try {

            InputStream inputStream = new FileInputStream(imagePath);
            Bitmap sourceImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // decodeStream returns null for data it cannot decode, and that case is turned into an
            // IOException so the same toast is shown.
            if (sourceImage == null) {
                throw new IOException("not an image: " + imagePath);
            }
            photo = createCropFile();
            FileOutputStream fos = new FileOutputStream(photo);
            sourceImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(this, "Unable to open local image file", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("image-path", photo.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 0);
        intent.putExtra("aspectY", 0);

        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * File.createTempFile adds random characters after the CROP-plus-timestamp prefix, so two
     * crops in the same second still get separate files.
     */
    private File createCropFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "CROP" + timeStamp + "_";

        File image = File.createTempFile(fileName, // prefix
                ".JPG", // suffix
                getCropDirectory() // directory
        );
        return image;

    }

    /**
     * Picks a media directory on API 8 and later, otherwise a cache directory. mkdirs returns
     * false when the directory already exists, so null comes back only when it neither exists nor
     * can be made; createTempFile then falls back to the default temp directory.
     */
    private File getCropDirectory() {

        File result;

        if (Build.VERSION.SDK_INT >= 8) {
            MediaFileLocator locator = new MediaFileLocator();

            result = locator.getFileFor("ZALDARO");
        } else {
            CacheFileLocator locator = new CacheFileLocator();

            result = locator.getFileFor("ZALDARO");
        }

        if (result != null && !result.mkdirs()) {
            if (!result.exists()) {
                AnalyticsHelper.logVerbose("CameraSample", "failed to create directory");
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns the slide's local image path, or else the disk-cache path of its large thumbnail
     * URL; null when the slide has no image ticket or neither path is known.
     */
    private String getSlideImagePath(Slide slide) {
        String result = null;

        if (null == slide || null == slide.image) {
        } else {
            String path = SlideUtils.getLocalImagePath(this, slide);
            if (null == path) {
                String remotePath = SlideUtils.getLargeThumbUrl(slide);
                if (null != remotePath) {
                    ImageCache.getInstance(this);
                    path = ImageCache.getDiskCachePath(this, remotePath);
                }
            }

            if (null != path) {
                result = path;
            }

        }

        return result;
    }

    /**
     * Rotates only a locally stored image, by 90 degrees, into a new unique file, and replaces the
     * slide's image with it only if the transcoder reports success. A slide with no local file
     * just gets a toast.
     */
    @Override
    public void onRotate(final Slide slide) {
        if (null != slide) {
            String path = SlideUtils.getLocalImagePath(this, slide);

            if (null != path) {

                final String rotatedPath = createUniqueImagePath() + ".jpg";

                Transcoder transcoder = new Transcoder(null);
                final boolean result = transcoder.rotate_image(path, rotatedPath, 90);
                if (result) {
                    this.replaceSlideImage(slide, rotatedPath);
                }
            } else {
                Toast.makeText(this, "Unable to open local image file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Always builds a new image ticket from the given file, then saves, refreshes and rebuilds the
     * views; a null path only logs.
     */
    public void replaceSlideImage(final Slide slide, String str) {

        if (null == str) {
            AnalyticsHelper.logError("SLIDE_EDIT", "no path");
        } else {

            replacePreviousRotatedPath(str);

            TicketStore store = null;
            try {
                store = TicketStore.open(this);
                attachImage(store, slide, str, true);
            } finally {
                TicketStore.closeDatabase(store);
            }

            saveStory();
            refreshSlides();
            setUpViews();
        }
    }

    /**
     * Deletes the old file only when the new path differs from it; while previousRotatedPath is
     * null nothing happens.
     */
    public void replacePreviousRotatedPath(String newPath) {
        if (null != previousRotatedPath) {
            if (null == newPath || !newPath.equals(previousRotatedPath)) {
                new File(previousRotatedPath).delete();
            }

            previousRotatedPath = newPath;
        }
    }

    /**
     * App directory plus a millisecond timestamp plus the counter, without an extension; onRotate
     * adds .jpg.
     */
    public String createUniqueImagePath() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        return ServerConfig.getAppDirPath(this) + File.separatorChar + sdf.format(new Date()) + fileCounter++;
    }

    @Override
    public void onFilter(final Slide slide) {

        // Remembered so REQUEST_FILTER can apply the filtered file to this slide.
        this.filterSlide = slide;

        Intent intent = new Intent(this, FilterActivity.class);

        intent.setData(Uri.parse(getSlideImagePath(slide)));
        startActivityForResult(intent, REQUEST_FILTER);
    }

    @Override
    public void onCoverClicked(final Slide slide) {
        selectSlide(slide);
    }

    @Override
    public void onDeleteClicked(final Slide slide) {
        confirmRemoveSlide(slide);
    }

    /**
     * The removal runs in the callback's onShow: the slide is removed only if still in the story,
     * which keeps a repeated callback from doing anything twice; the list is then renumbered,
     * saved and redrawn.
     */
    private void confirmRemoveSlide(final Slide slide) {

        final InputCallback callback = new InputCallback() {

            @Override
            public void onShow() {
                Story story = getStory();

                if (null != story && null != story.slides && story.slides.contains(slide)) {
                    slideMenuFragment.dismiss();
                    story.slides.remove(slide);
                    SlideUtils.numberSlides(story);
                    saveStory();
                    refreshSlides();
                    setUpViews();
                }
            }
        };

        ConfirmDialogs.showConfirm(this, R.string.remove_slide, R.string.remove_slide_fmt, callback);
    }

    @Override
    public void onPlayClicked(Slide slide) {

        // Opens the slide's video in any player. The MIME type is guessed from the file name, and
        // the intent is started only if some activity can handle it.
        final Intent mediaIntent = new Intent(Intent.ACTION_VIEW);

        AnalyticsHelper.logInfo("ParseSlide", JsonMapper.toJson(slide));

        final String url = SlideUtils.getVideoPath(this, slide);
        AnalyticsHelper.logInfo("URL", url);

        mediaIntent.setDataAndType(Uri.parse(url), URLConnection.guessContentTypeFromName(url));
        if (canHandleIntent(mediaIntent)) {
            startActivity(mediaIntent);
        } else {
            Toast.makeText(StoryEditActivity.this, getString(R.string.no_matching_video_players), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canHandleIntent(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Starting an intent that no activity matches would throw, so an empty match list is
        // checked first.
        return list.size() > 0;
    }

    /**
     * The trim screen receives the serialized slide, when serialization succeeds; its result comes
     * back as REQUEST_TRIM.
     */
    @Override
    public void onTrimClicked(Slide slide) {

        Intent intent = new Intent(this, TrimActivity.class);

        final byte[] serializedSlide = BundleUtils.toByteArray(slide);

        if (null != serializedSlide) {
            intent.putExtra("com.zaldaro.SLIDE", serializedSlide);
        }

        startActivityForResult(intent, REQUEST_TRIM);
    }

    @Override
    public void onSwitchSoundClicked(Slide slide) {
        Toast.makeText(this, "onVideoSlideSwitchSound( index = " + slide.index + " )", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps a single cover: every slide's flag is cleared to null, then the chosen one is set to
     * true. A null slide or missing story does nothing.
     */
    void selectSlide(Slide slide) {
        Story story = getStory();
        if (null == slide || null == story) {
        } else {
            for (Slide oneSlide : story.slides) {
                oneSlide.isCover = null;
            }
            slide.isCover = true;
            saveStory();
            refreshSlides();
        }
    }

    /**
     * Starts looping local playback after stopping any earlier player. prepare runs synchronously;
     * if it throws, the player is released and a toast is shown.
     */
    private void playAudio(String path) {
        stopAudio();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);

        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(this, R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
            return;
        }

        mediaPlayer.start();
    }

    /**
     * Safe to call repeatedly: after releasing, the field is cleared so a second call does
     * nothing.
     */
    private void stopAudio() {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The sound editor receives the serialized slide; its result comes back as REQUEST_SOUND_EDIT.
     */
    private void openSoundEdit(Slide slide) {

        Intent intent = new Intent(this, SoundEditActivity.class);

        final byte[] serializedSlide = BundleUtils.toByteArray(slide);

        if (null != serializedSlide) {
            intent.putExtra("com.zaldaro.SLIDE", serializedSlide);
        }

        startActivityForResult(intent, REQUEST_SOUND_EDIT);
    }

    /**
     * Returns null for a missing story or list and for positions outside 0 to size - 1, so the -1
     * default from result extras gives null.
     */
    protected Slide getSlideAt(int position) {
        Slide returnValue = null;
        Story story = getStory();

        if (null != story) {
            List<Slide> slides = story.slides;
            if (null != slides && position >= 0 && slides.size() > position) {
                returnValue = slides.get(position);
            }
        }
        return returnValue;
    }

    /**
     * Runs only when the soundtrack is missing or has no title. Any earlier request is cancelled,
     * and the returned key marks which request's result is accepted in onLoaded.
     */
    private void loadAudioCollection() {
        if (needsSoundtrack()) {
            releaseAudioCollection();
            audioProgressBar.setVisibility(View.VISIBLE);
            audioCollectionKey = AudioService.getInstance().loadCollection(this, false, this);
        }
    }

    private void releaseAudioCollection() {
        if (null != audioCollectionKey) {
            AudioService.getInstance().cancel(audioCollectionKey);
            audioCollectionKey = null;
        }
        audioProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaded(String key, List<AudioEntity> audioCollection, String errorText) {
        // A result whose key is not the current request is ignored.
        if (null == audioCollectionKey || !audioCollectionKey.equals(key)) {
        } else if (null != errorText) {
            releaseAudioCollection();
            AnalyticsHelper.logError("AUDIO_COLLECTION", errorText);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        } else {
            releaseAudioCollection();
            Story story = getStory();
            if (null == story) {
                AnalyticsHelper.logError("STORY", "audiotracks: null == story");
            } else {
                // Looks for the collection entry whose id equals the story's soundtrack ticket id,
                // copies its song and author into the story and redraws the soundtrack view.
                for (AudioEntity entity : audioCollection) {
                    if (null != story.backgroundAudio && null != entity && null != entity.id && null != story.backgroundAudio && null != story.backgroundAudio.ticket && entity.id.equals(story.backgroundAudio.ticket.ticketId)) {
                        story.backgroundAudio.title = entity.song;
                        story.backgroundAudio.author = entity.author;
                        setUpSoundtrack();
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when the story has no background audio or that audio has no title; false when the story
     * is missing.
     */
    private boolean needsSoundtrack() {

        boolean result = false;
        final Story story = getStory();

        if (null == story) {
            AnalyticsHelper.logError("NEEDSOUNDTRACK", "null story");
        } else {
            result = null == story.backgroundAudio || null == story.backgroundAudio.title;
        }

        return result;
    }

    /**
     * Shuts down any AudioService stream and puts the button state back to Stopped.
     */
    private void resetAudioState() {
        AudioService.getInstance().shutdown();
        audioState = AudioCollectionDialogFragment.AudioState.Stopped;
    }

    /**
     * The common form of a media item between the gallery, camera or content-resolver lookups and
     * attachMedia; -1 is used as mediaId for files without a media-store id.
     */
    class MediaInfo {
        public MediaType type;
        public String path;
        public Long mediaId;
    }

    /**
     * Formats with at least two digits: 5 shows as 05 and 100 as 100.
     */
    private void showPercent(final int progress) {

        TextView progressText = (TextView) findViewById(R.id.percents);
        if (null != progressText) {
            progressText.setText(String.format("%02d", progress));
        }
    }

    /**
     * Loading hides the button and shows the progress frame; Playing shows the stop icon; any
     * other state shows the play icon.
     */
    private void updatePlayButton(final ImageView btnMusicToggle, final View btnProgress) {
        if (null == btnMusicToggle || null == btnProgress) {
            return;
        }

        switch (audioState) {
            case Loading: {
                btnMusicToggle.setVisibility(View.GONE);
                btnProgress.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                btnProgress.setVisibility(View.GONE);
                btnMusicToggle.setImageResource(R.drawable.btn_music_play);
                btnMusicToggle.setVisibility(View.VISIBLE);
                break;
            }
            case Playing: {
                btnProgress.setVisibility(View.GONE);
                btnMusicToggle.setImageResource(R.drawable.btn_music_stop);
                btnMusicToggle.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

}
