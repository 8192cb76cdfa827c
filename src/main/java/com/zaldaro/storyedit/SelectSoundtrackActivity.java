/*
 * Lets the user pick a background audio track from two tabs, "My Music" and "Soundtracks", and
 * returns the choice to the caller. The selection starts from the intent's AUDIO_EXTRA, or from
 * saved state after recreation. Tab fragments update it through onAudioSelected, and accept
 * returns it in the result intent, while cancel returns RESULT_CANCELED with no data. Selecting in
 * one tab clears the other tab's selection, so at most one tab shows a choice.
 */
package com.zaldaro.storyedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldaro.R;
import com.zaldaro.api.lib.bgaudio.AudioEntity;

import unnamed.AnalyticsHelper;
import unnamed.TabIndicatorFactory;

public class SelectSoundtrackActivity extends AppCompatActivity {
    
    public static final String AUDIO_EXTRA = "com.zaldaro.AUDIO";
    
    /**
     * Records which tab a selection came from, so onAudioSelected knows which other tab to clear.
     */
    public enum AudioType {
        Custom, Soundtrack
    }

    private FragmentTabHost tabHost;
    private static final String MY_SONGS_TAG = "MY_SONGS_FRAGMENT_TAG";
    private static final String LIBRARY_SONGS_TAG = "LIBRARY_SONGS_FRAGMENT_TAG";
    private ImageView cancelButton;
    private ImageView acceptButton;
    private AudioEntity selectedAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_soundtrack);

        // On recreation the saved value wins, so a choice made during the session survives
        // rotation.
        if (null == savedInstanceState) {
            selectedAudio = (AudioEntity) getIntent().getSerializableExtra(AUDIO_EXTRA);
        } else {
            selectedAudio = (AudioEntity) savedInstanceState.getSerializable(AUDIO_EXTRA);
        }

        // These lines dereference selectedAudio, so the intent or saved state must supply a
        // non-null AudioEntity.
        AnalyticsHelper.logError("", "selectedAudio.id = " + selectedAudio.id);
        AnalyticsHelper.logError("", "selectedAudio.path = " + selectedAudio.path);
        AnalyticsHelper.logError("", "selectedAudio.song = " + selectedAudio.song);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // The tags given here are the ones onAudioSelected uses to find the fragments, so they
        // must stay in sync.
        tabHost.addTab(tabHost.newTabSpec(MY_SONGS_TAG).setIndicator(TabIndicatorFactory.createTabIndicator("My Music", this)), MySongsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(LIBRARY_SONGS_TAG).setIndicator(TabIndicatorFactory.createTabIndicator("Soundtracks", this)), LibrarySongsFragment.class, null);

        // Converts 48 dp to pixels for the current screen density.
        int tabheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        tabHost.getTabWidget().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabheight));
        tabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.light_grey));

        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        acceptButton = (ImageView) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the current selection even when the user changed nothing.
                setResult(Activity.RESULT_OK, new Intent().putExtra(AUDIO_EXTRA, selectedAudio));
                finish();
            }
        });


        tabHost.setCurrentTab(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(AUDIO_EXTRA, selectedAudio);
    }

    public AudioEntity getSelectedAudio() {
        return selectedAudio;
    }

    public void onAudioSelected(AudioEntity audio, AudioType audioType) {
        selectedAudio = audio;

        switch (audioType) {
            case Custom:
                // A fragment whose tab has not been created yet is not found, and then nothing is
                // cleared.
                LibrarySongsFragment librarySongsFragment = (LibrarySongsFragment) getSupportFragmentManager().findFragmentByTag(LIBRARY_SONGS_TAG);
                if (null != librarySongsFragment) {
                    librarySongsFragment.resetSelection();
                }
                break;
            case Soundtrack:
                MySongsFragment mySongsFragment = (MySongsFragment) getSupportFragmentManager().findFragmentByTag(MY_SONGS_TAG);
                if (null != mySongsFragment) {
                    mySongsFragment.clearSelection();
                }
                break;
            default:
                break;
        }
    }
}
