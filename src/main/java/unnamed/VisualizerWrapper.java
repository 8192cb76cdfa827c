package unnamed;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

/**
 * Wrapper class for Visualizer.
 *
 */
public class VisualizerWrapper {
	
	/**
	 * The inner Visualizer object.
	 */
	final Visualizer visualizer;
	
	public VisualizerWrapper(MediaPlayer player) {
		// Captures from the player's audio session. release must be called to free the native
		// visualizer.
		visualizer = new Visualizer(player.getAudioSessionId());
	}
	
	public void release() {
		visualizer.release();
	}
	
	public void setVisualizerEnabled(boolean enable) {
		visualizer.setEnabled(enable);
	}
	
	public static int[] getCaptureSizeRange() {
		return Visualizer.getCaptureSizeRange();
	}
	
	/**
	 * The size must lie within getCaptureSizeRange and can only be set while the visualizer is
	 * disabled.
	 */
	public void setCaptureSize(int size) {
		visualizer.setCaptureSize(size);
	}
	
	public static int getMaxCaptureRate() {
		return Visualizer.getMaxCaptureRate();
	}
	
	/**
	 * Set the listener for captured data. Only waveform data is passed on.
	 * @param listener The DataCaptureListener.
	 * @param rate The data capture listener rate.
	 * @param waveform Use waveform.
	 * @param fft Use FFT.
	 */
	public void setDataCaptureListener(final DataCaptureListener listener, int rate, boolean waveform, boolean fft) {
		// FFT data is dropped even when fft is true, and waveform must be true for the listener to
		// be called. The rate is in millihertz, at most getMaxCaptureRate.
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
				listener.onWaveformCaptured(data);
			}
			
			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] data,
					int samplingRate) {
			}
		}, rate, waveform, fft);
	}
	
	public static interface DataCaptureListener {
		public void onWaveformCaptured(byte[] waveform);
	}

}
