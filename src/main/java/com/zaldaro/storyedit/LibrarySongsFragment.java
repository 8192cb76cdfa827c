/*
 * Lists audio tracks from AudioService's collection, lets the user pick one for the hosting
 * SelectSoundtrackActivity, and lets them preview a track. Each onResume cancels any pending load
 * and requests the collection again, and onLoaded accepts only the reply whose request id matches
 * requestId. The selection is kept both as a row position and as the chosen AudioEntity, and
 * getView reapplies the highlight as rows are recycled. Preview state per track id lives in
 * stateMap. The play button starts AudioService playback whose callbacks update that map and
 * refresh the list, and the play controls are found again through view tags built from the track
 * id. AudioService.stop is called on pause, on stop and when the view is destroyed.
 */
package com.zaldaro.storyedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.bgaudio.AudioEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AnalyticsHelper;
import unnamed.AudioService;
import unnamed.BundleUtils;

public class LibrarySongsFragment extends Fragment implements AudioService.CollectionCallback {

    /**
     * A track with no entry in stateMap counts as Stopped.
     */
    public enum AudioState {Loading, Playing, Stopped}

    private static final String REQUEST_ID_KEY = "com.zaldaro.audiocollection.request_id";
    private static final String SELECTED_POSITION_KEY = "SELECTED_ITEM_POSITION";
    /**
     * -1 means no row has been tapped yet. In that case getView highlights the row whose id
     * matches selectedEntity.
     */
    private int selectedPosition = -1;
    private String requestId;
    private List<AudioEntity> entries;
    private ListView listView;
    private ArrayAdapter<AudioEntity> adapter;
    private ProgressBar progressBar;
    private View selectedView;
    private AudioEntity selectedEntity;
    /**
     * Preview state keyed by track id. It is read through getAudioState and written by the play
     * callbacks and stopPlayback.
     */
    private Map<String, AudioState> stateMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getView tries the id match with selectedEntity only while this is -1, so a restored
            // position wins over the host's selection.
            selectedPosition = savedInstanceState.getInt(SELECTED_POSITION_KEY);
        } else {
            selectedPosition = -1;
        }
        // Restores the id of a load that was pending when state was saved. onCreateView shows the
        // progress bar for it, and the first loadSongs passes it to AudioService.cancel before it
        // starts a new request.
        requestId = BundleUtils.getStringOrDefault(savedInstanceState, REQUEST_ID_KEY, requestId);
        entries = new ArrayList<AudioEntity>();
        stateMap = new HashMap<String, AudioState>();
        // The cast means this fragment works only inside SelectSoundtrackActivity. The host's
        // current audio seeds the highlight before any tap.
        selectedEntity = ((SelectSoundtrackActivity)getActivity()).getSelectedAudio();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_library_songs, container, false);
        progressBar = (ProgressBar) result.findViewById(R.id.progress_bar);
        progressBar.setVisibility(requestId != null ? View.VISIBLE : View.GONE);
        listView = (ListView) result.findViewById(android.R.id.list);
        // The adapter wraps entries itself, which is why onLoaded edits that list in place instead
        // of replacing it.
        adapter = new SoundtrackArrayAdapter(getActivity(), R.layout.soundtrack_list_item, R.id.song, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectView clears the old highlight before selectedPosition changes. The host is
                // then told about the new choice as a Soundtrack.
                selectedEntity = entries.get(position);
                selectView(view);
                selectedPosition = position;
                ((SelectSoundtrackActivity) getActivity()).onAudioSelected(selectedEntity, SelectSoundtrackActivity.AudioType.Soundtrack);
            }
        });
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume gives a fresh list each time the fragment comes back to the
        // foreground.
        loadSongs();
    }

    @Override
    public void onPause() {
        AudioService.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        AudioService.getInstance().stop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancelling nulls requestId, so a late reply fails the id check in onLoaded instead of
        // touching the list.
        cancelLoad();
        AudioService.getInstance().stop();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_POSITION_KEY, selectedPosition);
        BundleUtils.putString(outState, REQUEST_ID_KEY, requestId);
    }

    private void loadSongs() {
        // Cancelling first drops the old requestId, so a reply to an earlier request is ignored.
        // The spinner shown here stays until onLoaded calls cancelLoad.
        cancelLoad();
        progressBar.setVisibility(View.VISIBLE);
        requestId = AudioService.getInstance().loadCollection(getActivity(), false, this);
    }

    private void cancelLoad() {
        // This is also called after a matching reply arrives. Clearing requestId there makes any
        // repeat callback with the same id fall through onLoaded's check.
        if (requestId != null) {
            AudioService.getInstance().cancel(requestId);
            requestId = null;
        }
        progressBar.setVisibility(View.GONE);
    }

    void resetSelection() {
        // Clears both selection fields, so getView highlights no row until the next tap.
        deselectView(selectedView);
        selectedPosition = -1;
        selectedEntity = null;
    }

    @Override
    public void onLoaded(String requestId, List<AudioEntity> collection, String errorMessage) {
        // If the requestId is different than the final assigned one, we've canceled this load
        if (this.requestId != null && this.requestId.equals(requestId)) {
            // On error the list keeps its previous entries.
            if (errorMessage != null) {
                cancelLoad();
                AnalyticsHelper.logError("AUDIO_COLLECTION", errorMessage);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } else {
                cancelLoad();
                entries.clear();
                entries.addAll(collection);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayIcons(final String audioUrl) {
        // Finds this track's controls by the tags getView gives them; for example, id "abc" yields
        // "pbabc" and "fpabc". A row that is not on screen yields null, and applyPlayState then
        // does nothing.
        ImageView playButton = (ImageView) listView.findViewWithTag("pb" + audioUrl);
        View frameProgress = (View) listView.findViewWithTag("fp" + audioUrl);
        applyPlayState(audioUrl, playButton,  frameProgress);
    }

    private void applyPlayState(String audioUrl, ImageView playButton, View frameProgress) {
        if (playButton == null || frameProgress == null){
            return;
        }
        // An empty URL, which comes from a null entity id, hides the play controls.
        if (audioUrl.length() == 0) {
            playButton.setVisibility(View.INVISIBLE);
            frameProgress.setVisibility(View.GONE);
        } else {
            // Loading swaps the button for the progress frame, and Playing shows the stop icon.
            // Stopped and any other state show the play icon.
            switch (getAudioState(audioUrl)) {
                case Loading:
                    playButton.setVisibility(View.GONE);
                    frameProgress.setVisibility(View.VISIBLE);
                    break;
                case Playing:
                    frameProgress.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.btn_music_stop);
                    playButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    frameProgress.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.btn_music_play);
                    playButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    protected void setAudioState(String audioUrl, AudioState state) {
        synchronized (stateMap) {
            stateMap.put(audioUrl, state);
        }
    }

    private AudioState getAudioState(String audioUrl) {
        synchronized (stateMap) {
             AudioState currentState = stateMap.get(audioUrl);
            if (currentState == null) {
                currentState = AudioState.Stopped;
            }
            return currentState;
        }
    }

    protected void stopPlayback() {
        // Shuts AudioService down, marks every track in stateMap as Stopped and redraws the rows,
        // so their buttons go back to the play icon.
        AudioService.getInstance().shutdown();
        for (Map.Entry<String, AudioState> entry: stateMap.entrySet()) {
            entry.setValue(AudioState.Stopped);
        }
        adapter.notifyDataSetChanged();
    }

    void selectView(View view) {
        // Only one view is remembered in selectedView, so selecting first clears the previous
        // view's background and checkbox.
        deselectView(selectedView);
        ImageView checkBox = (ImageView) view.findViewById(R.id.checkbox);
        view.setBackgroundColor(getResources().getColor(R.color.light_grey));
        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.img_music_checked));
        selectedView = view;
    }

    void deselectView(View view) {
        if (view != null) {
            ImageView checkBox = (ImageView) view.findViewById(R.id.checkbox);
            view.setBackgroundColor(getResources().getColor(R.color.transparent));
            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.img_music_unchecked));
        }
    }

    private void updatePercent(final String audioUrl, final int percent) {
        if (listView != null) {
            final TextView percentsView = (TextView) listView.findViewWithTag("percents" + audioUrl);
            if (percentsView != null) {
                // %02d pads to at least two digits: 5 shows "05", 42 shows "42" and 100 shows
                // "100".
                percentsView.setText(String.format("%02d", percent));
            }
        }
    }

    class SoundtrackArrayAdapter extends ArrayAdapter<AudioEntity> {

        public SoundtrackArrayAdapter(Context context, int resource, int textViewResourceId, List<AudioEntity> objects) {
            // ArrayAdapter fills R.id.song with each AudioEntity's toString. getView adds the
            // selection, the genre and the play controls.
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            final AudioEntity entity = getItem(position);
            // If the host preselected an entity with id "x" and nothing has been tapped,
            // selectedPosition is -1 and the row whose id is "x" is highlighted. After a tap on
            // row 3, only row 3 matches, by position.
            if ((position == selectedPosition || ( selectedPosition == -1  && selectedEntity != null && entity.id != null && entity.id.equals(selectedEntity.id) )) ) {
                selectView(result);
            } else {
                deselectView(result);
            }
            // A null id becomes "" so the tag keys and applyPlayState still work.
            final String audioUrl = entity.id == null ? "" : entity.id;
            result.setTag(R.id.tag_audio_bg_holder, audioUrl);
            ((TextView)result.findViewById(R.id.genre)).setText(entity.genre);
            final ImageView playButton = (ImageView)result.findViewById(R.id.play_button);
            // Each control gets a prefixed tag so updatePlayIcons and updatePercent can find it
            // later by track id. A recycled row is tagged again here for its new track.
            playButton.setTag("pb" + audioUrl);
            final TextView percentsView = (TextView)result.findViewById(R.id.percents);
            percentsView.setTag("percents" + audioUrl);
            percentsView.setDrawingCacheEnabled(false);
            final View frameProgress = (View) result.findViewById(R.id.frame_progress);
            frameProgress.setTag("fp" + audioUrl);
            // Applying the state on every bind keeps a recycled row from showing the icon of the
            // track it held before.
            applyPlayState(audioUrl, playButton,  frameProgress);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a track that is Playing just stops it. Any other tap stops current
                    // playback, resets the percent, marks this track Playing and starts it.
                    if (((String)v.getTag()).equals("pb" + audioUrl) && (AudioState.Playing == getAudioState(audioUrl))) {
                        stopPlayback();
                    } else {
                        stopPlayback();
                        updatePercent(audioUrl, 0);
                        setAudioState(audioUrl, AudioState.Playing);
                        updatePlayIcons(audioUrl);
                        AudioService.getInstance().setVolume(AudioService.dbToVolume(10.0f));
                        // Each callback records a state for this track and calls
                        // notifyDataSetChanged, so getView redraws the icons from stateMap. The
                        // third callback also tells the user that playback failed.
                        AudioService.getInstance().play(getActivity(),
                                audioUrl, null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        setAudioState(audioUrl, AudioState.Loading);
                                        notifyDataSetChanged();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        setAudioState(audioUrl, AudioState.Stopped);
                                        notifyDataSetChanged();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        setAudioState(audioUrl, AudioState.Stopped);
                                        notifyDataSetChanged();
                                        Toast.makeText(getActivity(), R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
                                    }
                                },  new AudioService.DownloadCallback(){
                                    @Override
                                    public void onFinished(boolean downloaded) {
                                        // Every finished download sets the track back to Stopped,
                                        // whether downloaded is true or not.
                                        setAudioState(audioUrl, AudioState.Stopped);
                                        notifyDataSetChanged();
                                    }
                                    @Override
                                    public void onProgress(final int percent) throws InterruptedException {
                                        Runnable r =new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      try{
                                                          updatePercent(audioUrl, percent);
                                                      }catch (Exception e){
                                                          e.printStackTrace();
                                                      }
                                                  }
                                              };
                                        Activity activity = LibrarySongsFragment.this.getActivity();
                                        activity.runOnUiThread(r);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        setAudioState(audioUrl, AudioState.Playing);
                                        notifyDataSetChanged();
                                    }
                                });
                    }
                }
            });
            return result;
        }
    }
}
