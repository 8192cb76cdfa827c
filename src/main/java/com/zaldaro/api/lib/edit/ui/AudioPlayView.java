/*
 * Plays one audio file through MediaPlayer and draws the live waveform that a VisualizerWrapper on
 * that player captures. A caller sets the path, volume and completion listener with the chainable
 * setters. It then calls setPlaying(true) to build, prepare and start a fresh player, or
 * setPlaying(false) to free it. Captured bytes come back through setWaveform, which stores them
 * and schedules onDraw to redraw them as joined line segments. The completion listener is called
 * when playback ends, when the player reports an error and when prepare fails. Detaching the view
 * releases both the player and the visualizer.
 */
package com.zaldaro.api.lib.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.FileUtils;
import unnamed.AnalyticsHelper;
import unnamed.StoragePaths;
import unnamed.VisualizerWrapper;

public class AudioPlayView extends View
{
    /**
     * True on API level 9 and above. Every visualizer call is guarded by it, so on older systems
     * audio still plays but no waveform is drawn.
     */
    static final boolean supportsVisualizer = 9 <= Build.VERSION.SDK_INT;
    private static final String TAG = "AudioPlayView";
    /**
     * Last captured samples, held as unsigned 8-bit values in Java bytes. It is null until the
     * first capture, and onDraw draws nothing while it is null.
     */
    private byte[] waveform;
    private MediaPlayer mediaPlayer;
    private VisualizerWrapper visualizer;
    private Paint paint;
    private String audioPath;
    /**
     * Reused buffer of four floats per segment (x0, y0, x1, y1). It only grows, so after a shorter
     * waveform the larger array is kept.
     */
    private float[] linePoints;
    private Rect bounds = new Rect();
    private AudioPlayView.CompletionListener completionListener = null;
    /**
     * Kept so that each new player in startPlayback begins at the last volume set, even when
     * set_volume was called while nothing was playing.
     */
    private float volume = 1.0F;

    public AudioPlayView(Context context)
    {
        super(context);
        this.paint = new Paint();
        this.init();
    }

    public AudioPlayView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        this.paint = new Paint();
        this.init();
    }

    /**
     * Read only when startPlayback builds a player, so a new path takes effect on the next
     * setPlaying(true), not during the current playback.
     */
    public AudioPlayView setAudioPath(String audioPath)
    {
        this.audioPath = audioPath;
        return this;
    }

    /**
     * Applies to both channels of the current player, if there is one, and is remembered for later
     * players. MediaPlayer expects a scalar from 0.0 to 1.0.
     */
    public void set_volume(float volume)
    {
        this.volume = volume;
        if(this.mediaPlayer != null)
        {
            this.mediaPlayer.setVolume(volume, volume);
        }

    }

    public AudioPlayView setCompletionListener(AudioPlayView.CompletionListener listener)
    {
        this.completionListener = listener;
        return this;
    }

    private void init()
    {
        this.waveform = null;
        this.paint.setStrokeWidth(1.0F);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.rgb(0, 128, 255));
    }

    /**
     * Runs the same steps as stopPlayback: the visualizer is freed before the player it was built
     * on. Both fields are nulled, so a repeated call does nothing.
     */
    public void release()
    {
        if(supportsVisualizer && this.visualizer != null)
        {
            this.visualizer.release();
            this.visualizer = null;
        }

        if(this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    /**
     * Leaving the window ends playback, so a removed view does not keep a player or a visualizer
     * alive.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        this.release();
        super.onDetachedFromWindow();
    }

    /**
     * invalidate schedules onDraw, so each capture repaints the view.
     */
    public void setWaveform(byte[] data)
    {
        this.waveform = data;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(this.waveform != null)
        {
            // The buffer is replaced only when it is too small for four floats per sample.
            if(this.linePoints == null || this.linePoints.length < this.waveform.length * 4)
            {
                this.linePoints = new float[this.waveform.length * 4];
            }

            this.bounds.set(0, 0, this.getWidth(), this.getHeight());

            // One line segment per pair of neighbouring samples, centred vertically
            for(int i = 0; i < this.waveform.length - 1; ++i)
            {
                // x is computed in int arithmetic before the float cast. With width 1000 and 1024
                // samples, i = 1 gives 1000 * 1 / 1023 = 0.
                this.linePoints[i * 4] = (float)(this.bounds.width() * i / (this.waveform.length - 1));
                // Adding 128 and casting back to byte turns an unsigned sample into a signed
                // offset around zero. Raw 0x80 gives 0, which lies on the middle line. Raw 0xFF
                // gives 127, which on a 200-pixel view lands at 100 + 127 * 100 / 128 = 199, near
                // the bottom.
                this.linePoints[i * 4 + 1] = (float)(this.bounds.height() / 2 + (byte)(this.waveform[i] + 128) * (this.bounds.height() / 2) / 128);
                this.linePoints[i * 4 + 2] = (float)(this.bounds.width() * (i + 1) / (this.waveform.length - 1));
                this.linePoints[i * 4 + 3] = (float)(this.bounds.height() / 2 + (byte)(this.waveform[i + 1] + 128) * (this.bounds.height() / 2) / 128);
            }

            canvas.drawLines(this.linePoints, this.paint);
        }

    }

    /**
     * true restarts playback from the beginning even when it is already playing, because
     * startPlayback first frees any player. false frees everything.
     */
    public void setPlaying(boolean b)
    {
        if(b)
        {
            this.startPlayback();
        } else
        {
            this.stopPlayback();
        }

    }

    /**
     * The steps run in order: free the old player, set volume and source, register listeners,
     * prepare synchronously on the calling thread, start, and finally attach the visualizer to the
     * player that is now playing.
     */
    private void startPlayback()
    {
        this.stopPlayback();
        this.mediaPlayer = new MediaPlayer();

        try
        {
            this.mediaPlayer.setVolume(this.volume, this.volume);
            this.mediaPlayer.setDataSource(this.audioPath);
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                // An error ends playback the same way completion does: capture is switched off and
                // the listener is called. The player itself is kept until stopPlayback or release.
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    if(AudioPlayView.supportsVisualizer)
                    {
                        AudioPlayView.this.visualizer.setVisualizerEnabled(false);
                    }

                    if(AudioPlayView.this.completionListener != null)
                    {
                        AudioPlayView.this.completionListener.onComplete();
                    }

                    // Returning true keeps MediaPlayer from also invoking its completion listener
                    // after this one.
                    return true;
                }
            });
            // On a normal end of playback, capture is switched off but the player and visualizer
            // stay until stopPlayback or release.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if(AudioPlayView.supportsVisualizer)
                    {
                        AudioPlayView.this.visualizer.setVisualizerEnabled(false);
                    }

                    if(AudioPlayView.this.completionListener != null)
                    {
                        AudioPlayView.this.completionListener.onComplete();
                    }

                }
            });
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            if(supportsVisualizer)
            {
                this.visualizer = new VisualizerWrapper(this.mediaPlayer);
                this.visualizer.setCaptureSize(VisualizerWrapper.getCaptureSizeRange()[1]);
                this.visualizer.setDataCaptureListener(new VisualizerWrapper.DataCaptureListener()
                {
                    @Override
                    public void onWaveformCaptured(byte[] waveform)
                    {
                        AudioPlayView.this.setWaveform(waveform);
                    }
                }, VisualizerWrapper.getMaxCaptureRate() / 2, true, false);
                AnalyticsHelper.logDebug("AudioPlayView", "Playing audio...");
                // Capture is enabled only after the listener is registered, so the first capture
                // already reaches setWaveform.
                this.visualizer.setVisualizerEnabled(true);
            }
        } catch(IOException e)
        {
            // The new player stays in mediaPlayer without being started. The listener hears of
            // it later, as of a player error, unless playback is stopped first.
            AnalyticsHelper.logError("AudioPlayView", "prepare() failed", e);
            // Held in a final local so the posted task can tell whether this failed player is
            // still the current one. A later startPlayback replaces it and so also suppresses the
            // callback.
            final MediaPlayer failed = this.mediaPlayer;
            // post defers the callback to the view's message queue, so the listener never runs
            // inside the setPlaying call that failed.
            this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(AudioPlayView.this.mediaPlayer == failed && AudioPlayView.this.completionListener != null)
                    {
                        AudioPlayView.this.completionListener.onComplete();
                    }
                }
            });
        }

    }

    private void stopPlayback()
    {
        if(supportsVisualizer && this.visualizer != null)
        {
            this.visualizer.release();
            this.visualizer = null;
        }

        if(this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    /**
     * Builds a timestamped path inside an "audio" directory under StoragePaths.getBaseStorageDir,
     * creating the directory and calling FileUtils.createNoMediaFile on it first; the file itself
     * is not created. The name is 17 digits with no extension, for example ending in 140307250 for
     * 14:03:07.250. Two calls in the same millisecond return the same path.
     */
    public String getTempPath()
    {
        String path = StoragePaths.getBaseStorageDir(this.getContext()).getAbsolutePath() + File.separatorChar + "audio";
        (new File(path)).mkdirs();
        FileUtils.createNoMediaFile(path);
        String newFile = path + File.separatorChar + (new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())).format(new Date());
        return newFile;
    }

    /**
     * Called from the player's completion and error callbacks and from the posted task after a
     * failed prepare.
     */
    public interface CompletionListener
    {
        void onComplete();
    }
}
