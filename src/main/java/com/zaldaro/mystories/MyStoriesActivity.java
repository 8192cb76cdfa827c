/*
 * Lists the signed-in user's stories from StoryService and lets each one be opened, edited,
 * shared, unfolded or removed. Loading goes through loadStories, which always passes the same
 * listener. That listener keeps the map the service returns and calls showStories, which copies
 * the map into the stories list that StoriesAdapter and the item click both index by position. A
 * tap opens the details dialog with this activity as its Listener. The activity answers that
 * dialog's callbacks, and ShareHelper's, by calling StoryService, ShareHelper or another activity.
 */
package com.zaldaro.mystories;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.BaseDrawerActivity;
import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.storyedit.StoryEditActivity;
import com.zaldaro.ui.ThumbnailProgress;
import com.zaldaro.unfold.UnfoldActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.obdarix.util.gui.ListViewBindable;
import org.obdarix.util.image.ThumbSize;

import unnamed.ClientRegistry;
import unnamed.Listener;
import unnamed.ShareHelper;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.StoryService2;

/**
 * The signed-in user's stories, newest first with the unpublished ones before them: refreshed,
 * paged by MAX_LOAD_COUNT, opened in a StoryDetailsDialogFragment on a tap. Its layout holds the
 * header, footer and slideshow_fullscreen views the details fragments look up in their host.
 */
public class MyStoriesActivity extends BaseDrawerActivity implements StoryDetailsDialogFragment.Listener,
        ShareHelper.Listener {

    /**
     * The one tag used both to show the details dialog and to find it again in dismissDetails.
     */
    private static final String STORY_DETAILS_TAG = "STORY_DETAILS_DIALOG_FRAGMENT_TAG";
    /**
     * Key of the story id handed to StoryEditActivity in onEdit; it is package-visible.
     */
    static final String STORY_ID_EXTRA = "com.zaldaro.STORY_ID";

    /**
     * The adapter's backing list, rebuilt whole by showStories, so a list position is an index
     * into it and into nothing else.
     */
    private final List<Story> stories = new ArrayList<Story>();
    /**
     * Given to every row's thumbnail in getView and detached all at once in onDestroy.
     */
    private final ClientRegistry imageLoader = new ClientRegistry();
    private final ShareHelper shareHelper = new ShareHelper();
    private StoryService storyService;
    private ListViewBindable listView;
    private StoriesAdapter adapter;
    /**
     * The map handed to the last onStoriesLoaded; it stays null until then, and showStories leaves
     * the list untouched while it is null.
     */
    private SortedMap<Long, Story> serviceStories;

    /**
     * The same instance serves fetches and removals, so both end in showStories.
     */
    private final Listener listener = new Listener() {
        @Override
        public void onStoriesLoaded(String taskId, SortedMap<Long, Story> loaded, String reason) {
            // The reference itself is kept, not a copy, so onCountChanged can later show the map's
            // current content.
            serviceStories = loaded;
            showStories(reason);
        }

        @Override
        public void onCountChanged(String taskId, Long storyId, String reason) {
            // No map comes with this callback; the list is rebuilt from the map kept at the last
            // load.
            showStories(reason);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_stories);
        // The service must be set here, before the first loadStories call at the end of onCreate.
        storyService = StoryService.getInstance(this);
        shareHelper.setListener(this);

        adapter = new StoriesAdapter();
        listView = (ListViewBindable) findViewById(R.id.list_view);
        // The empty view shows while the adapter has no rows, for example before the first load
        // completes.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(adapter);
        // The drawer's list has the activity as its listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes stories, which matches the adapter because getCount and getItem
                // read the same list.
                StoryDetailsDialogFragment.newInstance(stories.get(position), MyStoriesActivity.this)
                        .show(getSupportFragmentManager(), STORY_DETAILS_TAG);
            }
        });

        findViewById(R.id.new_story_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyStoriesActivity.this, StoryEditActivity.class));
            }
        });
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload is true and maxId null, so the fetch starts over rather than paging.
                loadStories(true, null);
            }
        });
        findViewById(R.id.load_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Older stories: those up to the oldest one shown, the last (the service's
                // smallest id may be an unpublished story's, which is never sent).
                loadStories(false, stories.isEmpty() ? null : stories.get(stories.size() - 1).storyId);
            }
        });

        // The first page is fetched with no max id and without reload.
        loadStories(false, null);
    }

    private void loadStories(boolean reload, Long maxId) {
        // Every request asks for at most StoryService.MAX_LOAD_COUNT stories of the current user,
        // bounded by maxId when it is not null.
        storyService.fetchStories(this, storyService.getUser(), reload, null, maxId, StoryService.MAX_LOAD_COUNT, false, listener);
    }

    /**
     * Shows the service's stories (the live map, read under its lock, so a removal shows once its
     * task has taken the story out), and the error, if any.
     */
    private void showStories(String reason) {
        if (null != serviceStories) {
            // The lock on the map is held while copying, so the copy does not interleave with
            // other code that locks the same map.
            synchronized (serviceStories) {
                stories.clear();
                stories.addAll(serviceStories.values());
            }
            // Notified only when the list was rebuilt.
            adapter.notifyDataSetChanged();
        }
        // The reason is shown even when no map has arrived yet, so a failed first load still
        // reports its error.
        if (null != reason) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Thumbnail clients are detached before the activity is torn down.
        imageLoader.detachAll();
        super.onDestroy();
    }

    private void dismissDetails() {
        // Returns null when no details dialog is showing, and then nothing is dismissed.
        StoryDetailsDialogFragment details = (StoryDetailsDialogFragment) getSupportFragmentManager().findFragmentByTag(STORY_DETAILS_TAG);
        if (null != details) {
            details.dismiss();
        }
    }

    @Override
    public void onRemove(Story story) {
        // The dialog is closed first; the removal then reports through listener, which refreshes
        // the list.
        dismissDetails();
        storyService.removeStory(this, story, listener);
    }

    @Override
    public void onUnfold(Story story) {
        // storyId is a Long, unboxed for the long extra; a null id would throw here.
        startActivity(new Intent(this, UnfoldActivity.class).putExtra(UnfoldActivity.EXTRA_STORY_ID, story.storyId.longValue()));
    }

    @Override
    public void onShare(Story story) {
        shareHelper.share(this, story);
    }

    @Override
    public void onStoryIdChanged(long id) {
        // The share resumes with the story cached under the new id.
        shareHelper.continueShare(this, StoryService2.getCachedStory(id));
    }

    @Override
    public void onEdit(Story story) {
        dismissDetails();
        // The dialog is dismissed so that it is not left open behind the editor.
        startActivity(new Intent(this, StoryEditActivity.class).putExtra(STORY_ID_EXTRA, story.storyId.longValue()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to ShareHelper after the base class has handled it.
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads stories directly and uses each story's id as its item id.
     */
    class StoriesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stories.size();
        }

        @Override
        public Story getItem(int position) {
            return stories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return stories.get(position).storyId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is; only the title and thumbnail are rebound.
            if (null == view) {
                view = LayoutInflater.from(MyStoriesActivity.this).inflate(R.layout.my_stories_item, parent, false);
            }
            Story story = getItem(position);
            ((TextView) view.findViewById(R.id.story_name)).setText(story.title);
            ThumbnailProgress thumbnail = (ThumbnailProgress) view.findViewById(R.id.thumbnail_progress);
            // The thumbnail gets the story's primary slide, whether the list is measuring right
            // now, the shared imageLoader, and whether the story is the user's own.
            thumbnail.set_slide(SlideUtils.findPrimarySlide(story), listView.isNotMeasuring(), imageLoader,
                    ThumbSize.MINI, storyService.isOwnStory(story));
            return view;
        }
    }
}
