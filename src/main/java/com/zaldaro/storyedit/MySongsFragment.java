/*
 * Lists the audio files on the device's external media store, lets the user preview one at a time
 * as a looping track, and reports the chosen song to the hosting SelectSoundtrackActivity. Each
 * resume starts a SongLoadTask that queries the media store in the background and swaps the
 * results into the songs list the adapter shares. The adapter draws each row's play/stop icon from
 * playingPosition and its highlight from selectedPosition, or, failing that, from selectedAudio's
 * path. Playback state (mediaPlayer, playingButton, playingPosition) and selection state
 * (selectedView, selectedPosition, selectedAudio) are fields shared by the fragment, the task and
 * the adapter.
 */
package com.zaldaro.storyedit;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsHelper;

public class MySongsFragment extends Fragment {
	
	/**
	 * Bundle key under which selectedPosition survives the fragment being recreated.
	 */
	private static final String KEY_SELECTED_ITEM_POSITION = "SELECTED_ITEM_POSITION";
	
	private ProgressBar progressBar;
	private ListView listView;
	private List<AudioEntity> songs;
	private ArrayAdapter<AudioEntity> adapter;
	private SongLoadTask loadTask;
	private MediaPlayer mediaPlayer;
	/**
	 * The play button image of the row now playing, or null when nothing plays; paired with
	 * playingPosition, which is -1 in that case.
	 */
	private ImageView playingButton;
	private int playingPosition = -1;
	/**
	 * List position of the chosen row, or -1 when none.
	 */
	private int selectedPosition;
	/**
	 * Row last highlighted, kept so selectView can unhighlight it before marking another row.
	 */
	private View selectedView;
	/**
	 * Seeded from the host so that an earlier choice can be re-highlighted by file path when no
	 * position is known.
	 */
	private AudioEntity selectedAudio;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity must be a SelectSoundtrackActivity, or this cast throws.
		selectedAudio = ((SelectSoundtrackActivity)getActivity()).getSelectedAudio();
		
		songs = new ArrayList<AudioEntity>();
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt(KEY_SELECTED_ITEM_POSITION);
		} else {
			selectedPosition = -1;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The list is re-queried on every resume; any load still running is cancelled first.
		cancelLoad();
		loadTask = new SongLoadTask();
		loadTask.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		cancelLoad();
		// Pausing releases the player and resets the play icon, so no preview keeps playing once
		// the fragment leaves the screen.
		stopPlayback();
		if (playingButton != null) {
			playingButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_music_play));
		}
		playingButton = null;
		playingPosition = -1;
	}
	
	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_songs, container, false);
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
		listView = (ListView)rootView.findViewById(android.R.id.list);
		
		// The adapter wraps the same songs list instance, so the load task's clear and addAll
		// followed by notifyDataSetChanged update what is shown.
		adapter = 
			new MyMusicArrayAdapter(getActivity(), R.layout.soundtrack_list_item, R.id.song, songs);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap on the row body selects the song, separate from the play button; the host
				// is told the audio type is Custom.
				selectView(view);
				selectedPosition  = position;
				selectedAudio = songs.get(position);
				((SelectSoundtrackActivity)getActivity()).
						onAudioSelected(selectedAudio, SelectSoundtrackActivity.AudioType.Custom);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the position is saved; selectedAudio is re-read from the host in onCreate.
		outState.putInt(KEY_SELECTED_ITEM_POSITION, selectedPosition);
	}

	void selectView(View view) {
		// Unhighlighting the previous row first keeps at most one row marked.
		deselectView(selectedView);
		
		ImageView checkBox = (ImageView)view.findViewById(R.id.checkbox);
		view.setBackgroundColor(getResources().getColor(R.color.light_grey));
		checkBox.setImageDrawable(getResources().getDrawable(R.drawable.img_music_checked));
		
		selectedView = view;
	}
	
	void deselectView(View view) {
		if (view != null) {
			ImageView checkBox = (ImageView)view.findViewById(R.id.checkbox);
			view.setBackgroundColor(getResources().getColor(R.color.transparent));
			checkBox.setImageDrawable(getResources().getDrawable(R.drawable.img_music_unchecked));
		}
	}

	void cancelLoad() {
		// cancel(true) may interrupt the background query; finished tasks are left alone.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

	void clearSelection() {
		deselectView(selectedView);
		
		// Resetting both fields stops getView from re-selecting a row by position or by path
		// match.
		selectedPosition = -1;
		selectedAudio = null;
	}

	/**
	 * Runs on the background thread of SongLoadTask, with rows ordered by _ID. Each entry is
	 * marked local, with an empty id and its file path taken from DATA.
	 */
	private List<com.zaldaro.api.lib.bgaudio.AudioEntity> loadSongs() {
		List<com.zaldaro.api.lib.bgaudio.AudioEntity> songs = new ArrayList<com.zaldaro.api.lib.bgaudio.AudioEntity>();
		
		String[] projection = {
			MediaStore.Audio.AudioColumns.DISPLAY_NAME,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.DURATION,
			MediaStore.Audio.AudioColumns.DATA
		};
		Cursor cursor = getActivity().getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
			projection, 
			null, 
			null, 
			MediaStore.Audio.AudioColumns._ID);
		// The count check below means the do-while body runs only when the cursor sits on a real
		// row; with zero rows the returned list is empty.
		cursor.moveToFirst();
		int count  = cursor.getCount();
		AnalyticsHelper.logInfo("MY AUDIO", "count: " + count);
		if (count != 0) {
			String displayName;
			String artist;
			int duration;
			String path;
			do {
				displayName = cursor.getString(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
				artist = cursor.getString(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
				duration = cursor.getInt(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
				path = cursor.getString(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
				
				AudioEntity song = new AudioEntity();
				song.song = displayName;
				song.author = artist;
				song.id = "";
				song.duration = duration;
				song.custom = true;
				song.path = path;
				songs.add(song);
				
				AnalyticsHelper.logInfo("SONG", displayName + "; " + artist);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return songs;
	}

	/**
	 * Returns false, with a message to the user, when the file cannot be played.
	 */
	private boolean startPlayback(AudioEntity audio) {
		// Only one player exists at a time; the previous one is stopped and released first.
		stopPlayback();

		mediaPlayer = new MediaPlayer();
		// Looping keeps the preview going until the user taps stop or the fragment pauses.
		mediaPlayer.setLooping(true);
		try {
			mediaPlayer.setDataSource(audio.path);
			mediaPlayer.prepare();
		} catch (IOException e) {				
			e.printStackTrace();
			// After a failed prepare the player is released and the field cleared, so a later
			// stopPlayback skips it.
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(getActivity(), R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
			return false;
		}
		mediaPlayer.start();
		return true;
	}
	
	private void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Shows the progress bar, runs loadSongs off the main thread, then hands the results to the
	 * shared list on the main thread.
	 */
	class SongLoadTask extends AsyncTask<Void, Void, List<AudioEntity>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<AudioEntity> doInBackground(Void... params) {
			return loadSongs();
		}
		
		@Override
		protected void onPostExecute(List<AudioEntity> audios) {
			super.onPostExecute(audios);
			// Clearing and refilling, instead of assigning a new list, keeps the instance the
			// adapter holds.
			songs.clear();
			songs.addAll(audios);
			adapter.notifyDataSetChanged();
			progressBar.setVisibility(View.GONE);
		}
	}
	
	class MyMusicArrayAdapter extends ArrayAdapter<com.zaldaro.api.lib.bgaudio.AudioEntity> {
		
		public MyMusicArrayAdapter(Context context, int resource, int textViewResourceId,
				List<AudioEntity> audios) {
			super(context, resource, textViewResourceId, audios);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// ArrayAdapter's own getView fills the R.id.song text with the entity's toString.
			View row = super.getView(position, convertView, parent);
			
			final AudioEntity entity = getItem(position);
			TextView artist = (TextView)row.findViewById(R.id.genre);
			artist.setText(entity.author);	
			row.findViewById(R.id.frame_progress).setVisibility(View.GONE);

			final ImageView button = (ImageView)row.findViewById(R.id.play_button);
			// Rows are recycled, so playingButton is re-pointed at whichever view now shows the
			// playing position.
			if (position == playingPosition) {
				playingButton = button;
				button.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_stop));
			} else {
				button.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_play));
			}
			button.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Three cases: nothing playing starts this row; tapping the playing row stops
					// it; tapping another row switches. For example, with row 2 playing and row 5
					// tapped, startPlayback releases row 2's player, row 2's icon returns to play,
					// row 5 shows stop and playingPosition becomes 5.
					if (playingButton == null) {
						if (!startPlayback(entity)) {
							// A failed start leaves the state as it was, with nothing playing.
							return;
						}
						button.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_stop));
						playingButton = button;
						playingPosition = position;
						
					} else if (playingPosition == position) {
						stopPlayback();
						button.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_play));
						playingButton = null;
						playingPosition = -1;
						
					} else {
						boolean started = startPlayback(entity);
						playingButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_play));
						// The old player was already released inside startPlayback, so on failure
						// nothing plays and the state is cleared.
						if (!started) {
							playingButton = null;
							playingPosition = -1;
							return;
						}
						button.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_music_stop));
						playingButton = button;
						playingPosition = position;
					}
				}
			});

			// Without a selected position, match the previously chosen audio by its file path
			if (position == selectedPosition || (selectedPosition == -1 && 
					selectedAudio != null && entity.path.equals(selectedAudio.path))) {
				selectView(row);			
			} else {
				deselectView(row);
			}
						
			return row;
		}
	}
}
