/*
 * Shows a dialog that loads the background-audio collection from AudioService, lets the user
 * preview tracks or pick a local file, and broadcasts the chosen track. onCreateView restores
 * saved state and sets up the volume bar and on/off switch. onResume calls reload, which starts
 * loadCollection with this fragment as callback. onLoaded accepts only the result for the current
 * requestId and fills the list with the custom-file entry first. Each row's play state lives in
 * audioStates under its row id, and row views are found again through the tags "pb", "fp" and
 * "percents" plus that id. Picking a row or switching off sends ACTION_AUDIO_SELECTED and
 * dismisses the dialog.
 */
package com.zaldaro.api.lib.bgaudio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obdarix.util.gui.browser.FileBrowser;

import unnamed.AnalyticsHelper;
import unnamed.AudioService;
import unnamed.BundleUtils;

public class AudioCollectionDialogFragment extends DialogFragment implements AudioService.CollectionCallback
{
	/**
	 * Keys used with the saved-instance-state bundle.
	 */
	private static final String KEY_CUSTOM_TRACK = "com.zaldaro.CUSTOM_TRACK";
	private static final String KEY_SELECTED_AUDIO_ID = "com.zaldaro.SELECTED_AUDIO_ID";

	/**
	 * Broadcast sent by selectEntity, carrying the extras below.
	 */
	public static final String ACTION_AUDIO_SELECTED = "com.zaldaro.AUDIO_SELECTED";

	public static final String EXTRA_AUDIO_ID = "com.zaldaro.AUDIO_ID";
	public static final String EXTRA_AUDIO_PATH = "com.zaldaro.AUDIO_PATH";
	public static final String EXTRA_VOLUME = "com.zaldaro.volume";

	private static final String KEY_REQUEST_ID = "com.zaldaro.audiocollection.request_id";

	/**
	 * Once a load succeeds, holds the custom track at index 0 followed by the loaded tracks; the
	 * adapter wraps this same list.
	 */
	private List<AudioEntity> entities = new ArrayList<AudioEntity>();
	/**
	 * Play state per row id, with an empty string for rows without an id; setState, getState and
	 * stopAll all synchronize on the map itself.
	 */
	private final HashMap<String, AudioState> audioStates = new HashMap<String, AudioState>();

	/**
	 * Created on the thread that builds the fragment; download progress is posted through it so
	 * that row views are updated on that thread.
	 */
	Handler handler = new Handler();

	private ListView listView = null;
	private ArrayAdapter<AudioEntity> adapter;

	/**
	 * Id of the pending loadCollection request, non-null only while loading; it filters out stale
	 * onLoaded calls and is saved so the progress view reappears after recreation.
	 */
	private String requestId = null;

	private View progressView;

	private SwitchCompat onOffSwitch;

	/**
	 * Id of the selected track; empty when nothing is selected or when the custom file is chosen
	 * by its path.
	 */
	private String selectedId = "";
	/**
	 * Volume offset in dB, shared by the seek bar, the custom-file player and AudioService.
	 */
	private Float volume;

	SeekBar volumeBar;

	private AudioEntity customTrack = null;

	/**
	 * Plays only the custom file preview; collection tracks play through AudioService.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Meant to run before the view is created, since setupVolume reads volume; null becomes 0, and
	 * any other value is clamped to [MIN_DB, 15].
	 */
	public void applySelection(String currentId, Float volume)
	{
		this.selectedId = currentId;

		if (volume == null)
		{
			this.volume = 0.0f;
		}
		else
		{
			this.volume = Math.min(Math.max(AudioService.MIN_DB, volume), 15);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_list_audio_collection, container, false);

		// Reads back the keys written in onSaveInstanceState, passing the current field as the
		// default.
		selectedId = BundleUtils.getStringOrDefault(savedInstanceState, KEY_SELECTED_AUDIO_ID, selectedId);
		volume = BundleUtils.getFloatOrDefault(savedInstanceState, EXTRA_VOLUME, volume);
		requestId = BundleUtils.getStringOrDefault(savedInstanceState, KEY_REQUEST_ID, requestId);
		customTrack = (AudioEntity) BundleUtils.restoreObject(savedInstanceState, KEY_CUSTOM_TRACK, customTrack);

		// Runs before the list is set up so that a request restored from the bundle shows its
		// progress view.
		bindViews(view);

		listView = (ListView) view.findViewById(android.R.id.list);

		setupVolume(view);

		setupSwitch(view);

		getDialog().setTitle(R.string.select_audio_bg);

		return view;
	}

	private void bindViews(View view)
	{
		progressView = view.findViewById(R.id.progress);
		if (requestId != null)
		{
			progressView.setVisibility(View.VISIBLE);
		}
	}

	private void setupVolume(View view)
	{
		// Whole dB steps from MIN_DB up to 15 become the bar's maximum; for a range of 30, an
		// offset of 0 sits at progress 15.
		float range = 15f - AudioService.MIN_DB;

		volumeBar = (SeekBar) view.findViewById(R.id.volume);
		volumeBar.setMax((int) range);

		// The bar's middle corresponds to a volume offset of zero
		int value = (int) (volume.floatValue() + (range / 2));
		volumeBar.setProgress(value);

		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Inverse of the mapping above: with a range of 30, progress 10 gives -5 dB. While
				// the custom preview exists only its player is adjusted; otherwise the service
				// volume is set.
				volume = progress - (range / 2);
				if (mediaPlayer != null)
				{
					applyVolume(volume);
				}
				else
				{
					AudioService.getInstance().setVolume(AudioService.dbToVolume(volume));
				}
			}
		});
	}

	private void applyVolume(float volume)
	{
		float volumeLevel = AudioService.dbToVolume(volume);
		mediaPlayer.setVolume(volumeLevel, volumeLevel);
	}

	/**
	 * Switching off broadcasts an empty selection and closes the dialog; switching on with nothing
	 * selected only marks the first list entry as selected and redraws, without broadcasting.
	 */
	final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (!isChecked)
			{
				selectEntity(null);
			}
			else
			{
				if ((selectedId == null || selectedId.length() <= 0) && entities.size() > 0)
				{
					selectedId = entities.get(0).id;
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void setupSwitch(View view)
	{
		onOffSwitch = (SwitchCompat) view.findViewById(R.id.on_off);
		// Starts checked when an id is selected or a custom file path is set.
		onOffSwitch.setChecked((selectedId != null && selectedId.length() > 0) || (customTrack != null && customTrack.path != null));
		// Attached after setChecked so the initial state does not trigger a selection.
		onOffSwitch.setOnCheckedChangeListener(checkedListener);
	}

	@Override
	public void onPause()
	{
		AudioService.getInstance().stop();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Stops and releases the custom preview as well as the service playback.
		stopPlayer();
		AudioService.getInstance().stop();
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling here clears requestId, so a late onLoaded is ignored.
		releaseRequest();
		AudioService.getInstance().stop();
		super.onDestroyView();
	}

	private void releaseRequest()
	{
		if (requestId != null)
		{
			AudioService.getInstance().cancel(requestId);
			requestId = null;
		}
		// Hidden on every release, whether or not a request was pending.
		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Loads again on each resume because the pending request is cancelled when the view is
		// destroyed.
		reload();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		BundleUtils.putString(outState, KEY_REQUEST_ID, requestId);
		BundleUtils.putString(outState, KEY_SELECTED_AUDIO_ID, selectedId);
		BundleUtils.putSerializable(outState, KEY_CUSTOM_TRACK, customTrack);

		BundleUtils.putFloat(outState, EXTRA_VOLUME, volume);

		super.onSaveInstanceState(outState);
	}

	public void reload()
	{
		releaseRequest();
		progressView.setVisibility(View.VISIBLE);
		// The switch stays hidden until onLoaded shows it again.
		onOffSwitch.setVisibility(View.GONE);
		AudioService.getInstance().cancel(requestId);
		// Only a result carrying this returned id is accepted by onLoaded.
		requestId = AudioService.getInstance().loadCollection(getActivity(), false, this);
	}

	@Override
	public void onLoaded(String requestId, List<AudioEntity> loaded, String errorMessage)
	{
		// Results for cancelled or older requests fall through here and are ignored.
		if (this.requestId != null && this.requestId.equals(requestId))
		{
			releaseRequest();

			// The existing custom entity is reused so its id and path survive a reload; only its
			// display fields are rewritten.
			if (customTrack == null)
			{
				customTrack = new AudioEntity();
			}
			customTrack.author = "";
			customTrack.genre = getString(R.string.browse_audio);
			customTrack.song = getString(R.string.custom_track);
			customTrack.duration = 0;
			customTrack.custom = true;

			onOffSwitch.setVisibility(View.VISIBLE);

			// On error the list keeps its previous contents, but the switch is shown again.
			if (errorMessage != null)
			{
				AnalyticsHelper.logError("AUDIOCOLLECTION", errorMessage);
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				boolean found = false;

				// For example, if selectedId "abc" is not among the loaded ids, the custom track
				// takes id "abc" and its row is drawn as selected.
				if (selectedId != null && selectedId.length() > 0)
				{
					for (AudioEntity entity : loaded)
					{
						if (selectedId.equals(entity.id))
						{
							found = true;
							break;
						}
					}

					// A selection missing from the collection belongs to the custom track
					if (!found)
					{
						customTrack.id = selectedId;
					}
				}

				// The custom entry always comes first, ahead of the loaded tracks.
				entities.clear();
				entities.add(customTrack);
				entities.addAll(loaded);

				populateList();
			}
		}
	}

	public void populateList()
	{
		// ArrayAdapter writes each entity's toString, the song, into R.id.song; bindRow then fills
		// in the rest of the row.
		adapter = new ArrayAdapter<AudioEntity>(getActivity(), R.layout.audio_recording, R.id.song, entities)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return bindRow(this, position, super.getView(position, convertView, parent));
			}
		};

		listView.setAdapter(adapter);
		listView.setAnimationCacheEnabled(false);
		listView.setScrollingCacheEnabled(false);

		listView.requestFocus();
	}

	/**
	 * Rows are recycled, so every tag, style and listener is set again on each bind; the tags let
	 * updateRowState and setPercent find a row's views later.
	 */
	private View bindRow(final BaseAdapter adapter, final int position, final View view)
	{
		final AudioEntity entity = (AudioEntity) adapter.getItem(position);
		// A null id becomes "", which is used both for the tags and as the key in audioStates.
		final String rowId = entity.id != null ? entity.id : "";

		view.setTag(R.id.tag_audio_bg_holder, rowId);

		TextView genre = (TextView) view.findViewById(R.id.genre);
		genre.setText(entity.genre);

		// The custom row's genre label works as a button that opens the file browser; other rows
		// clear that styling and listener from the recycled view.
		if (entity.custom)
		{
			genre.setTextAppearance(getActivity(), R.style.CustomSongButton);
			genre.setBackgroundResource(R.drawable.btn_light);
			genre.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopAll();
					browseFile();
				}
			});
		}
		else
		{
			genre.setTextAppearance(getActivity(), R.style.Genre);
			genre.setBackgroundResource(0);
			genre.setOnClickListener(null);
		}

		ImageButton playButton = (ImageButton) view.findViewById(R.id.play_button);
		playButton.setTag("pb" + rowId);

		TextView percents = (TextView) view.findViewById(R.id.percents);
		percents.setTag("percents" + rowId);
		percents.setDrawingCacheEnabled(false);

		View frameProgress = view.findViewById(R.id.frame_progress);
		frameProgress.setTag("fp" + rowId);

		applyRowState(rowId, playButton, frameProgress);

		TextView song = (TextView) view.findViewById(R.id.song);
		song.setTextAppearance(getActivity(),
				rowId.equals(selectedId) && (selectedId.length() > 0 || customTrack.path != null) ? R.style.SelectedSong : R.style.Song);

		playButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Tapping a row that is already playing stops everything; otherwise all playback
				// stops before this row starts.
				if (((String) view.getTag()).equals("pb" + rowId) && AudioState.Playing == getState(rowId))
				{
					stopAll();
				}
				else
				{
					// A custom entry with a file plays locally through startPlayback.
					if (entity.custom && entity.path != null)
					{
						stopAll();

						setState(rowId, AudioState.Playing);
						updateRowState(rowId);

						startPlayback();
					}
					else
					{
						stopAll();

						setPercent(rowId, 0);

						setState(rowId, AudioState.Playing);
						updateRowState(rowId);

						// The service volume is set before playback starts, so the bar's current
						// value applies from the start.
						AudioService.getInstance().setVolume(AudioService.dbToVolume(volume));

						// Each callback sets this row's state and redraws the list. The first sets
						// Loading, the next two set Stopped (the second of them also shows an
						// error toast), the download callback posts progress through handler and
						// sets Stopped when finished, and the last sets Playing.
						AudioService.getInstance().play(getActivity(), rowId, null, new Runnable()
						{
							public void run()
							{
								setState(rowId, AudioState.Loading);
								refreshList();
							}
						}, new Runnable()
						{
							public void run()
							{
								setState(rowId, AudioState.Stopped);
								refreshList();
							}
						}, new Runnable()
						{
							public void run()
							{

								setState(rowId, AudioState.Stopped);
								refreshList();

								Toast.makeText(getActivity(), R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
							}
						}, new AudioService.DownloadCallback()
						{
							public void onProgress(final int percent) throws InterruptedException
							{
								Runnable runnable = new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											setPercent(rowId, percent);
										}
										catch (Exception e)
										{
										}
									}
								};

								handler.post(runnable);
							}

							public void onFinished(boolean success)
							{
								setState(rowId, AudioState.Stopped);
								refreshList();
							}
						}, new Runnable()
						{
							public void run()
							{
								setState(rowId, AudioState.Playing);
								refreshList();
							}
						});
					}
				}
			}
		});

		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A row is selectable only if it has a file path or a non-empty id, so the custom
				// row without a file does nothing.
				if (entity.path != null || (entity.id != null && entity.id.length() > 0))
				{
					selectEntity(entity);
				}
			}
		});

		return view;
	}

	/**
	 * Loops customTrack.path; mediaPlayer is assigned only after start succeeds, so after a
	 * failure the field stays null and the custom row is reset to Stopped under the same key rule
	 * as bindRow.
	 */
	private void startPlayback()
	{
		stopPlayer();

		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setLooping(true);
			mp.setDataSource(customTrack.path);
			mp.prepare();
			mp.start();
			mediaPlayer = mp;
			applyVolume(volume.floatValue());
		}
		catch (Exception e)
		{
			if (mp != null)
			{
				mp.release();
			}

			e.printStackTrace();

			setState(customTrack.id != null ? customTrack.id : "", AudioState.Stopped);
			refreshList();
			Toast.makeText(getActivity(), R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show();
		}
	}

	private void browseFile()
	{
		// Offers only the listed audio extensions and passes a private preferences file to the
		// browser.
		FileBrowser.show(getActivity(), new FileBrowser.FileSelectListener()
		{
			@Override
			public void onFileSelected(String path)
			{
				setCustomPath(path);
			}
		}, getActivity().getSharedPreferences("com.zaldaro.AUDIO_BROWSE", Context.MODE_PRIVATE), new String[] { ".3gp", ".mp3", ".ogg", ".m4a", ".wav" }, getString(R.string.browse_audio));
	}

	/**
	 * Clearing selectedId leaves the custom row selected by its path alone. The switch is checked
	 * with its listener detached; otherwise, with selectedId empty, the listener would set it to
	 * the first entry's id.
	 */
	private void setCustomPath(String path)
	{
		String message = "selected: " + path;
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		customTrack.path = path;
		selectedId = "";
		refreshList();
		onOffSwitch.setOnCheckedChangeListener(null);
		onOffSwitch.setChecked(true);
		onOffSwitch.setOnCheckedChangeListener(checkedListener);
	}

	/**
	 * Shows percent as at least two digits, so 7 becomes "07"; a row with no view in the list is
	 * skipped.
	 */
	private void setPercent(String rowId, int percent)
	{
		ListView copyListView = listView;
		try
		{
			if (copyListView != null)
			{
				TextView percents = (TextView) listView.findViewWithTag("percents" + rowId);
				if (percents != null)
				{
					percents.setText(String.format("%02d", percent));
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	protected void setState(String rowId, AudioState state)
	{
		synchronized (audioStates)
		{
			audioStates.put(rowId, state);
		}
	}

	/**
	 * If the row is not on screen, the lookups return null and applyRowState changes nothing.
	 */
	private void updateRowState(final String rowId)
	{
		final ImageButton playButton = (ImageButton) listView.findViewWithTag("pb" + rowId);
		final View frameProgress = listView.findViewWithTag("fp" + rowId);
		applyRowState(rowId, playButton, frameProgress);
	}

	private void applyRowState(final String rowId, final ImageButton playButton, final View frameProgress)
	{
		if (playButton != null && frameProgress != null)
		{
			// An entry with an empty id and no file path has nothing to play, so its button is
			// hidden.
			if (rowId.length() == 0 && customTrack.path == null)
			{
				playButton.setVisibility(View.INVISIBLE);
				frameProgress.setVisibility(View.GONE);
			}
			else
			{
				switch (getState(rowId))
				{
				case Loading:
					playButton.setVisibility(View.GONE);
					frameProgress.setVisibility(View.VISIBLE);
					break;
				case Playing:
					frameProgress.setVisibility(View.GONE);
					playButton.setImageResource(R.drawable.audio_pause);
					playButton.setVisibility(View.VISIBLE);
					break;
				// Grouped with Stopped so any other state is drawn as stopped.
				default:
				case Stopped:
					frameProgress.setVisibility(View.GONE);
					playButton.setImageResource(R.drawable.audio_play);
					playButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * Rows that have never been played report Stopped.
	 */
	private AudioState getState(String rowId)
	{
		AudioState state;
		synchronized (audioStates)
		{
			state = audioStates.get(rowId);
			if (state == null)
			{
				state = AudioState.Stopped;
			}
		}
		return state;
	}

	/**
	 * Stops the local preview and shuts down the service, then marks every known row Stopped and
	 * redraws the list.
	 */
	protected void stopAll()
	{
		stopPlayer();

		AudioService.getInstance().shutdown();
		synchronized (audioStates)
		{
			for (Map.Entry<String, AudioState> entry : audioStates.entrySet())
			{
				entry.setValue(AudioState.Stopped);
			}
		}
		refreshList();
	}

	private void stopPlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Redrawing rebinds visible rows, and bindRow applies each row's state from audioStates.
	 */
	private void refreshList()
	{
		if (listView != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null selection sends only an empty id; otherwise the id, path and current volume are sent.
	 * The dialog is dismissed in both cases.
	 */
	public void selectEntity(AudioEntity selected)
	{
		if (selected == null)
		{
			getActivity().sendBroadcast(new Intent(ACTION_AUDIO_SELECTED).putExtra(EXTRA_AUDIO_ID, ""));
		}
		else
		{
			getActivity().sendBroadcast(new Intent(ACTION_AUDIO_SELECTED).putExtra(EXTRA_AUDIO_ID, selected.id).putExtra(EXTRA_AUDIO_PATH, selected.path).putExtra(EXTRA_VOLUME, volume));
		}

		dismiss();
	}

	/**
	 * Drives each row's view: Loading shows the progress frame, Playing shows the pause icon, and
	 * Stopped shows the play icon.
	 */
	public enum AudioState
	{
		Loading, Playing, Stopped
	}

}
