/*
 * Plays one looping background track through a single lazily created MediaPlayer. The track comes
 * from a readable ticket file, a cached file, the source itself when there is no cache store, or a
 * background download that prepares the player when done. The class also loads the remote track
 * collection on a scheduled task and reports the result on the main thread. The player is guarded
 * by playerLock, the fade timer by timerLock and the download thread by downloadLock. stop sets a
 * cancelled flag that play clears, and a finishing download delivers nothing while it is set.
 * Fades move a fadeStep counter through adjustFade on a timer: play puts it at the top and fadeOut
 * steps it down to zero, then stops the track.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zaldaro.api.lib.bgaudio.AudioCollectionResponse;
import com.zaldaro.api.lib.bgaudio.AudioEntity;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends RequestManager {

    /**
     * Current download; read and replaced only under downloadLock.
     */
    protected Thread downloadThread;
    /**
     * Running fade timer, null when no fade runs; created, cancelled and nulled under timerLock.
     */
    private Timer fadeTimer;

    /**
     * Lower bound of the fade volume.
     */
    private static final float MIN_FADE_VOLUME = 0.0f;

    /**
     * Number of steps used for fading.
     */
    private static final int FADE_STEPS = 12;
    /**
     * Lowest fadeStep; adjustFade keeps fadeStep between this and FADE_STEPS, and the bottom step
     * is silence.
     */
    private static final int MIN_STEP = 0;
    public final static float MAX_DB = 15.0f;
    public final static Float MIN_DB = -15.0f;
    /**
     * Maps a dB level in [MIN_DB, MAX_DB] linearly to a volume in [0, 1].
     *
     * @param db - some level
     * @return volume between 0 and 1, 0.5 for 0 dB
     */
    public static float dbToVolume(float db) {
        final float maxDB = 15.0f, minDB = -15.0f;
        // Example: 6 dB gives 0.5 + 6/30 = 0.7; -15 dB gives 0; 20 dB gives about 1.17, clamped to
        // 1.
        final float volume = Math.max(0.0f, Math.min(1.0f, 0.5f + db / (maxDB - minDB)));
        return volume;
    }

    /**
     * Level applied when a track is prepared; setVolume writes it only while nothing is playing.
     */
    private float volume = 0.5f;
    /**
     * Position in the fade, from 0 (silent) to FADE_STEPS (loudest); only play, fadeOut and
     * adjustFade move it.
     */
    private int fadeStep = 0;

    public AudioService() {
        super(ServerConfig.getApiUrl());
    }

    public static final String ACTION_BROWSE = "com.zaldaro.AUDIO_BROWSE";

    /**
     * Request code handed to the ScheduledTask for collection loads.
     */
    private static final int REQUEST_LOAD_COLLECTION = 2000;

    /**
     * True at start and after a reload request; cleared only after a fetch succeeds, so a failed
     * fetch is retried on the next call.
     */
    boolean collectionStale = true;
    /**
     * Last fetched collection; it is handed to callers unchanged while it is not stale.
     */
    List<AudioEntity> entities = new LinkedList<AudioEntity>();

    /**
     * Guards downloadThread.
     */
    final Object downloadLock = new Object();
    /**
     * Guards mediaPlayer; getPlayer, stop, adjustFade and the fade task take it.
     */
    final Object playerLock = new Object();
    /**
     * Guards fadeTimer; the fade task takes it inside playerLock.
     */
    final Object timerLock = new Object();

    public interface CollectionCallback {
        void onLoaded(String taskId, List<AudioEntity> result, String errorMsg);
    }

    /**
     * Returns the task id at once, and the callback later receives the same id. The callback also
     * gets the current list and either null on success or an error text.
     */
    public String loadCollection(final Context context, boolean reload, final CollectionCallback listener) {
        if (reload) collectionStale = true;

        ScheduledTask task = new ScheduledTask(context, REQUEST_LOAD_COLLECTION) {
            @Override
            public void run() {

                String noticeMsg = null;
                try {
                    synchronized (this) { // lock
                        if (collectionStale) {
                            JsonCall jsonCall = new JsonCall(context);
                            try {
                                String apiUrl = getBaseUrl() + "media/audio-collection/native";
                                AudioCollectionResponse r = jsonCall.get(apiUrl, new TypeReference<AudioCollectionResponse>() {}).result;

                                // The list is replaced before checkMeta runs, so if checkMeta
                                // throws, the new data stays but the collection remains stale.
                                entities = r.data;

                                checkMeta(r.meta);

                            } finally {
                                // Runs whether the get succeeded or threw.
                                jsonCall.reset();
                            }
                            collectionStale = false;
                        }
                    } // lock
                } catch (Exception e) {
                    AnalyticsHelper.logError("AUDIOCOLLECTION", e.getMessage(), e);
                    // Network failures get the localized text. Other failures pass the raw
                    // message, or the exception text when there is no message.
                    noticeMsg = NetworkErrors.isNetworkError(e) ? Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
                }

                // Copied to a final local so the posted Runnable can read it.
                final String result = noticeMsg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure this still passes entities: the list from the last successful
                        // fetch, or the empty start list.
                        if (listener != null) listener.onLoaded(taskId, entities, result);
                    }
                });
            }
        };
        return task.taskId;
    }

    /**
     * Created when the class loads; getInstance returns this one object.
     */
    static final AudioService INSTANCE = new AudioService();

    public static AudioService getInstance() {
        return INSTANCE;
    }

    /**
     * Download progress and completion callbacks.
     */
    public interface DownloadCallback {
        /**
         * @param pcpct download progress
         * @throws InterruptedException pass-thru
         */
        void onProgress(int pcpct) throws InterruptedException;

        void onFinished(boolean succeeded);
    }

    /**
     * Replaces any running download, then starts a FileLoader thread that reports percent
     * progress. When the download finishes without a stop, the thread points the player at the
     * cached file and prepares it.
     */
    void downloadAndPlay(final Activity activity, final DownloadCallback callback, String remoteUrl, final String downloadId, final CacheStore cacheStore) {
        // only one download at a time
        synchronized (downloadLock) {
            if (downloadThread != null) {//stop
                downloadThread.interrupt();
                try {
                    // join makes sure the old thread has ended before the slot is reused; an
                    // interrupt of the calling thread during the wait is ignored.
                    downloadThread.join();
                } catch (InterruptedException e) {
                }
                downloadThread = null;
            }
            downloadThread = new FileLoader(activity, new String[]{downloadId, "mp3"}, new FileLoader.ProgressCallback() { // download
                @Override
                public void onProgress(int percentage) throws InterruptedException {
                }

                @Override
                public void onRetry() throws InterruptedException {
                }

                @Override
                public void onDownloadProgress(long loaded, long length) throws InterruptedException {
                    // A zero length is skipped, so there is no division by zero.
                    if (length != 0) {
                        // Computed in long arithmetic, so large files don't overflow: 5,000,000 of
                        // 20,000,000 bytes gives 25.
                        int pcpct = (int) (100 * loaded / length);
                        callback.onProgress(pcpct);
                    }
                }
            }, null) {
                @Override
                public void run() {
                    super.run();
                    // stop() sets cancelled, which suppresses both the UI callback and the
                    // post-download prepare.
                    if (callback != null && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Passes FileLoader's finished flag, so the callback learns
                                // whether the download completed.
                                callback.onFinished(finished);
                            }
                        });
                    }

                    if (finished && !cancelled) {
                        try {
                            // Resolves the same cache path that play looks up for this downloadId.
                            String mp3Path = cacheStore.getPath(downloadId, "mp3");

                            AnalyticsHelper.logDebug("AUDIO_PLAY", "play after download: " + mp3Path);
                            getPlayer().setDataSource(mp3Path);
                            // Runs on the download thread; any failure here is dropped without a
                            // report.
                            getPlayer().prepare();
                        } catch (Exception e) {
                        }
                    }
                }
            };
            downloadThread.start();
        }
    }

    /**
     * Interrupts without joining, so the thread may still be running when this returns.
     */
    void stopDownload() {
        synchronized (downloadLock) {
            if (downloadThread != null) {
                downloadThread.interrupt();
                downloadThread = null;
            }
        }
    }

    /**
     * Returns null when there is no base storage directory; otherwise builds base/app
     * folder/cacheA, creating the folders if missing.
     */
    public static String getCacheDirectory(Context context) {
        String ret;
        File baseDir = StoragePaths.getBaseStorageDir(context);
        if (baseDir == null) ret = null;
        else {
            ret = baseDir.getAbsolutePath() + File.separator +
                    StoragePaths.getAppFolderName(context) +
                    File.separator + "cacheA";
            File d = new File(ret);
            if (!d.exists()) d.mkdirs();
        }
        return ret;
    }

    // applied now while playing, otherwise kept for the next start
    public void setVolume(float toAudibleVolume) {
        // While playing, the stored volume is left unchanged, so the next track's onPrepared
        // reapplies the last deferred value.
        if (getPlayer().isPlaying()) {
            AnalyticsHelper.logInfo("AUDIO_PLAY", "active volume: " + toAudibleVolume);
            getPlayer().setVolume(toAudibleVolume, toAudibleVolume);
        } else {
            AnalyticsHelper.logInfo("AUDIO_PLAY", "deferred volume: " + toAudibleVolume);
            volume = toAudibleVolume;
        }
    }

    public void play(final Activity activity, final String url,
                     final UploadTicket ticket,
                     final Runnable onDownloadBegin,
                     final Runnable onComplete,
                     final Runnable onError,
                     final DownloadCallback callback,
                     final Runnable onPrepared) {
        String localPath = null;
        // With neither url nor ticket, the call does nothing.
        if (url != null || ticket != null) {
            //kill the timer
            synchronized (timerLock) {
                // Cancelling here keeps a fade started by fadeOut from later stopping or resetting
                // the new track.
                if (fadeTimer != null) {
                    fadeTimer.cancel();
                    fadeTimer.purge();
                    fadeTimer = null;
                }
            }

            if (getPlayer().isPlaying()) {
                getPlayer().stop();
            }
            // reset returns the player to its idle state, which setDataSource needs before a new
            // source.
            getPlayer().reset();
            getPlayer().setLooping(true);
            // Puts fadeStep at FADE_STEPS, the top of the fade; adjustFade caps that at 0.12 until
            // onPrepared applies the stored volume.
            adjustFade(FADE_STEPS);

            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    AnalyticsHelper.logInfo("AUDIO_PLAY", "prepared");
                    // start comes before setVolume so isPlaying is true, and the stored volume is
                    // applied rather than deferred again.
                    getPlayer().start();
                    setVolume(volume);
                    if (onPrepared != null) activity.runOnUiThread(onPrepared);
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (onComplete != null) {
                        activity.runOnUiThread(onComplete);
                    }
                }
            });
            getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    AnalyticsHelper.logError("AUDIOPLAY", "MediaPlayer error.");
                    if (onError != null) {
                        activity.runOnUiThread(onError);
                    }
                    return true;
                }
            });

            String tmpUrl;
            if (ticket != null) {
                // A ticket's own file is used when it is readable; its ticketId still names the
                // cache entry and the download.
                String tmpPath = SlideUtils.resolveLocalPath(activity, ticket);
                if (SlideUtils.isReadableFile(tmpPath)) localPath = tmpPath;
                tmpUrl = ticket.ticketId;
            } else {
                tmpUrl = url;
            }

            //local
            String audioId = FileLoader.getAudioPath(tmpUrl);
            CacheStore cacheStore = CacheStore.getInstance(activity);
            if (localPath == null) {
                if (cacheStore == null) {
                    // no cache store: play directly from the source
                    try {
                        AnalyticsHelper.logDebug("AUDIO_PLAY", audioId);
                        getPlayer().setDataSource(audioId);
                        getPlayer().prepare();
                    } catch (Exception e) {
                        AnalyticsHelper.logError("AUDIOPLAY", "non-cached play error.");
                        if (onError != null) {
                            activity.runOnUiThread(onError);
                        }
                    }
                    // Returning here skips the cache and download path.
                    return;
                }
                // A null path sends the call to the download branch below.
                localPath = cacheStore.getPath(audioId, "mp3");
            }
            if (localPath != null) {
                //play
                try {
                    AnalyticsHelper.logDebug("AUDIO_PLAY", localPath);
                    getPlayer().setDataSource(localPath);
                    // prepare is synchronous, so a bad file shows up here as an exception.
                    getPlayer().prepare();
                } catch (Exception e) {
                    AnalyticsHelper.logError("AUDIOPLAY", "cached play error.");
                    if (onError != null) {
                        activity.runOnUiThread(onError);
                    }
                }
            } else {
                //download + play
                if (onDownloadBegin != null) {
                    activity.runOnUiThread(onDownloadBegin);
                }
                // Clears any earlier stop() so this download's callbacks are delivered.
                cancelled = false;
                downloadAndPlay(activity, callback, tmpUrl, audioId, cacheStore);
            }
        }
    }

    /**
     * Releases the player and flags cancellation; the next getPlayer builds a new player. It does
     * not interrupt the download thread.
     */
    public synchronized void stop() {
        cancelled = true;
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Set by stop and cleared by play before a download; the download thread reads it after its
     * transfer ends.
     */
    private boolean cancelled = false;

    @Override
    public void shutdown() {
        stopDownload();
        // Only a playing track fades out, over one second; otherwise the player is left as it is.
        if (getPlayer().isPlaying()) {
            fadeOut(1000);
        }
    }

    /**
     * Created lazily by getPlayer and released by stop; guarded by playerLock.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * With msecs > 0, it starts at fadeStep FADE_STEPS and lowers the step by one on each tick; at
     * step 0 it stops and resets a playing player and ends the timer. With msecs <= 0, it drops to
     * step 0 (volume 0) at once and does not stop the track.
     */
    public void fadeOut(int msecs) {
        if (msecs > 0) fadeStep = FADE_STEPS;
        else fadeStep = 0;
        adjustFade(0);

        if (msecs > 0) {
            synchronized (timerLock) {
                // If a fade is already running, only the step and volume are reset, and the
                // running timer carries on.
                if (fadeTimer == null) {
                    // Daemon timer, so its thread does not keep the process alive.
                    fadeTimer = new Timer(true);

                    TimerTask task = new TimerTask() {
                        public void run() {
                            // Takes playerLock, then timerLock; adjustFade below takes playerLock
                            // again, which Java monitors allow.
                            synchronized (playerLock) {
                                synchronized (timerLock) {
                                    // A null timer means play or an earlier tick has ended the
                                    // fade, so this late tick does nothing.
                                    if (fadeTimer != null) {
                                        // stop released the player, so the fade ends without
                                        // touching it.
                                        if (mediaPlayer == null) {
                                            fadeTimer.cancel();
                                            fadeTimer.purge();
                                            fadeTimer = null;
                                        } else {
                                            adjustFade(-1);
                                            if (fadeStep == 0) {
                                                if (mediaPlayer.isPlaying()) {
                                                    mediaPlayer.stop();
                                                    mediaPlayer.reset();
                                                }
                                                fadeTimer.cancel();
                                                fadeTimer.purge();
                                                fadeTimer = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // Example: 1000 ms gives 83 ms per tick, so 12 ticks take about 1 s; anything
                    // under 12 ms gives 0, which is raised to 1 ms.
                    int period = msecs / FADE_STEPS;
                    if (period == 0) period = 1;
                    fadeTimer.schedule(task, period, period);
                }
            }
        }
    }

    /**
     * Adjust the last fade step by the given amount
     *
     * @param delta - amount to adjust to fade level by
     */
    private void adjustFade(int delta) {

        fadeStep += delta;
        // Clamping keeps fadeStep within 0..12, so adjustFade(FADE_STEPS) always lands on the top
        // step.
        if (fadeStep < MIN_STEP) fadeStep = MIN_STEP;
        else if (fadeStep > FADE_STEPS) fadeStep = FADE_STEPS;
        // Volume is 1 - ln(12 - step)/ln 12. Step 0 gives 0, step 1 about 0.035, step 2 about
        // 0.073 and step 3 about 0.116. From step 4 up the value exceeds 0.12 and is capped, and
        // step 12 gives ln 0, which is infinite and also capped.
        float volume = 1.0f - (float) Math.log(FADE_STEPS - fadeStep) / (float) Math.log(FADE_STEPS);
        if (volume < MIN_FADE_VOLUME) volume = MIN_FADE_VOLUME;
        else if (volume > MAX_FADE_VOLUME) volume = MAX_FADE_VOLUME;
        synchronized (playerLock) {
            // Expects mediaPlayer to exist; play and shutdown create it through getPlayer before
            // reaching here.
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Caps every fade level, while setVolume can set higher volumes.
     */
    private final static float MAX_FADE_VOLUME = 0.12f;

    /**
     * Creates a fresh player after stop() has released the old one.
     */
    private MediaPlayer getPlayer() {
        // Creation happens under playerLock, so two threads never make two players.
        synchronized (playerLock) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            return mediaPlayer;
        }
    }
}
