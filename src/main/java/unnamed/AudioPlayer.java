/*
 * Wraps a MediaPlayer that is built anew on each start from a stored data source and volume. It
 * reports the end of playback, a playback error or a failed prepare to one CompletionListener.
 * Callers set the source, and optionally the listener and volume, with the chainable setters, then
 * call setPlaying(true) or setPlaying(false). Both release() and setPlaying(false) free the
 * current player.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AudioPlayer {
    private static final String TAG = "AudioPlayView";

    public interface CompletionListener {
        void onComplete();
    }

    private String dataSource;
    private MediaPlayer player = null;

    private CompletionListener listener = null;

    /**
     * Level for both channels, starting at full; it outlives each player and is applied to every
     * new one.
     */
    private float volume = 1.0f;

    public AudioPlayer setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // With no player yet, the value waits for the next start.
        if (player != null) {
            player.setVolume(this.volume, this.volume);
        }
    }

    public AudioPlayer setListener(CompletionListener listener) {
        this.listener = listener;
        return this;
    }

    public void release() {
        if (player != null) {
            // Calling it twice, or before any start, does nothing; the null also makes a pending
            // failure report drop itself.
            player.release();
            player = null;
        }
    }

    public void setPlaying(boolean playing) {
        if (playing) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        AnalyticsHelper.logInfo("AUDIOPLAYER", "startPlaying()");
        // Releases any current player first, so a restart never leaves two players running.
        stopPlaying();
        player = new MediaPlayer();
        try {
            // Set on the fresh player before its source, so it starts at the stored volume.
            player.setVolume(volume, volume);
            player.setDataSource(dataSource);
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                    // Returning true stops MediaPlayer from also calling the completion listener,
                    // so one error reaches onComplete once.
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
            // prepare blocks until the source is ready, and its IOException goes to the catch
            // below; errors during playback arrive through onError instead.
            player.prepare();
            player.start();
        } catch (IOException e) {
            AnalyticsHelper.logError(TAG, "prepare() failed", e);
            // Reported later, as MediaPlayer's own callbacks are, so the caller finishes starting
            // first; a stop before then drops it.
            final MediaPlayer failed = player;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Also drops the report when a newer start has replaced this player.
                    if (player == failed && listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
