/*
 * Prepares one media file and uploads it to the server in chunks on a worker thread. start() runs
 * uploadRunnable, which transcodes video or image media when its parameters ask for it, then opens
 * a server ticket and posts chunks of up to 128 KiB until the stored size reaches the total. The
 * ticket's storedSize and totalSize drive each chunk's offset and the progress reported. Results
 * reach the JobListener as 0 for success or a negative code; stop() sets a flag and interrupts the
 * worker, and the retry loop checks both before each pass.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.transcode.Transcoder;

import java.io.File;

import org.obdarix.util.misc.DeserializeException;
import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

public class UploadJob
{
	/**
	 * 128 KiB, so a 300000-byte file goes up as chunks of 131072, 131072 and 37856 bytes.
	 */
	private static final long CHUNK_SIZE = 128 * 1024;
	private static final int RETRY_DELAY_MS = 5000;
	/**
	 * Counts only consecutive non-network failures; network failures are retried without limit.
	 */
	private static final int MAX_ATTEMPTS = 10;
	public static final int DEFAULT_RESTARTS = 2;
	static final int ERROR_NETWORK = -2;

	private static final StackedThreadFactory THREAD_FACTORY = new StackedThreadFactory();

	private UploadTicket ticket;
	Thread worker;
	private Context context;
	boolean stopped = false;
	private long lastProgress;
	private int restarts = DEFAULT_RESTARTS;
	private JobListener listener;

	public UploadJob(Context context, UploadTicket ticket, int restarts, JobListener listener) {
		this.context = context;
		this.restarts = restarts;
		this.ticket = ticket;
		this.listener = listener;
	}

	public void start()
	{
		worker = THREAD_FACTORY.newThread(uploadRunnable);
		worker.start();
	}

	public interface JobListener {
		void onTranscoded();
		void onProgress(UploadTicket ticket, int progressPercent);
		void onTicketFinished(UploadTicket ticket, int result);
		void onJobFinished(int result);
	}

	Runnable uploadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Locking the shared static factory lets only one job across all instances prepare and
			// upload at a time; other jobs' threads wait here.
			synchronized (THREAD_FACTORY)
			{
				final JsonCall jsonCall = new JsonCall(context);
				try
				{
					switch (ticket.mediaType)
					{
						case Video:
							// A failed preparation returns at once, skipping the -1 reports at the
							// end of the runnable.
							if (!prepareVideo())
								return;
							break;
						case Image:
							if (!prepareImage()) {
								return;
							}
							break;
						default:
							break;
					}
					reportProgress(0.0f);
					// Only a true result reports 0; a false result or any exception falls through
					// to the -1 reports after the finally.
					if(uploadWithRetries(ticket, jsonCall))
					{
						listener.onTicketFinished(ticket, 0);
						listener.onJobFinished(0);
						return;
					}
				}
				catch (Exception e)
				{
					AnalyticsHelper.logError("JOB", "Exception", e);
				}
				finally
				{
					jsonCall.reset();
				}
				AnalyticsHelper.logInfo("JOB", "Interruped [" + lastProgress + "]...");
				listener.onTicketFinished(ticket, -1);
				listener.onJobFinished(-1);
			}
		}
	};

	protected int transcodeImage(ImageTranscodingParameters parameters, String file)
	{
		Transcoder transcoder = new Transcoder(new Transcoder.Callback() {
			@Override
			public void onTranscoderProgress(int progress) {
				listener.onProgress(ticket, progress);
			}
		});
		// An image counts as transcoded only when the transcoder returns 0 and the output file is
		// then readable.
		return transcoder.transcode(parameters, file) == 0 && SlideUtils.isReadableFile(file) ? 0 : -1;
	}

	protected int transcodeVideo(VideoTranscodingParameters parameters, String file)
	{
		Transcoder transcoder = new Transcoder(new Transcoder.Callback() {
			@Override
			public void onTranscoderProgress(int progress) {
				listener.onProgress(ticket, progress);
			}
		});
		// A video needs both a 0 transcode result and a true get_info on the output.
		return transcoder.transcode(parameters, file) == 0 && transcoder.get_info(file)
				? 0 : -1;
	}

	/**
	 * Opens an upload ticket and uploads the file chunk by chunk, retrying on failure.
	 * @return true if the file was uploaded, false if interrupted, stopped, the file is missing or attempts ran out.
	 * @throws InterruptedException if interrupted while waiting to retry
	 */
	private boolean uploadWithRetries(final UploadTicket uploadTicket, final JsonCall jsonCall) throws InterruptedException
	{
		// openTicket forces a new open request after any failure, so the working ticket is
		// replaced from the server's answer before the next chunk.
		int attempts = 0, uploadResult;
		boolean openTicket = true;
		UploadTicket ticket = uploadTicket;
		while(MAX_ATTEMPTS > attempts)
		{
			if (Thread.currentThread().isInterrupted()) {
				AnalyticsHelper.logInfo("JOB", "not uploaded: thread interrupted");
				return false;
			}
			if(stopped)
			{
				AnalyticsHelper.logInfo("JOB", "not uploaded: stopped.");
				return false;
			}
			// The file is rechecked on every pass, so a file removed mid-upload ends with false.
			final File file = new File(ticket.fileName);
			if (! file.isFile())
			{
				AnalyticsHelper.logWarning("UPLOAD", "Unable to open file: "+ticket.fileName);
				return false;
			}
			if(openTicket)
			{
				// ask server to open an upload ticket
				try
				{
					final UploadTicket uploadedTicket = jsonCall
						.post
						(
							ServerConfig.getSlideLegendUrl() + "/api/upload/open?access_token="+ticket.filePath,
							new TypeReference<UploadTicket>() {}, ticket
						).result;
					AnalyticsHelper.logInfo("SL_UPLOAD", "LOCAL: " + JsonMapper.toJson(ticket));
					AnalyticsHelper.logInfo("SL_UPLOAD", "REMOTE: " + JsonMapper.toJson(uploadedTicket));
					UploadTicket.copyTicket(ticket, uploadedTicket, 0);
					// The server's ticket becomes the working one, so later chunk offsets come
					// from its storedSize.
					ticket = uploadedTicket;
					openTicket = false;
				}
				catch (Exception e)
				{
					if(!NetworkErrors.isNetworkError(e))
					{
						AnalyticsHelper.logWarningWithThrowable("JOB", "Non-network failure", e);
						attempts ++;
					}
					else
					{
						AnalyticsHelper.logWarning("JOB", "Network failure");
					}
					openTicket = true;
					// A failed open reports -1 for the ticket but not for the job, then waits five
					// seconds before retrying.
					listener.onTicketFinished(ticket, -1);
					Thread.sleep(RETRY_DELAY_MS);
					continue;
				}
			}
			final long actualSize = file.length();
			// A ticket the server already holds in full, matching the local file length, finishes
			// without sending a chunk.
			if(ticket.totalSize.equals(ticket.storedSize) && actualSize == ticket.totalSize)
			{
				AnalyticsHelper.logInfo("Job", "DONE (ALREADY COMPLETE): "+ticket.ticketId+", "+ticket.fileName);
				return true;
			}
			// When the local file is larger than the ticket says, the local length becomes the
			// upload total.
			if(ticket.totalSize < actualSize)
			{
				AnalyticsHelper.logInfo("SL_UPLOAD", "file length override: "+actualSize);
				ticket.totalSize = actualSize; // trust local one
			}
			uploadResult = uploadChunk(file, ticket, jsonCall);
			switch(uploadResult)
			{
				// Resetting attempts on each accepted chunk means ten failures must come in a row
				// before giving up.
				case 1: 			attempts = 0; continue; // chunk uploaded successfully
				case 0: 			AnalyticsHelper.logInfo("Job", "DONE: "+ticket.ticketId+", "+ticket.fileName);
					return true; // file uploaded successfully
				default: 			openTicket = true;
					if(ERROR_NETWORK != uploadResult ) // do not increase attempts for network, assume infinite
						attempts ++; // try again, then give up...
					listener.onTicketFinished(ticket, -1);
					Thread.sleep(RETRY_DELAY_MS);
			}
		}
		// Reached only after MAX_ATTEMPTS consecutive non-network failures.
		AnalyticsHelper.logInfo("JOB", "not uploaded: RESTARTS <= restarts");
		return false;
	}

	/**
	 * @return 1 = chunk uploaded successfully, 0 = file uploaded successfully, -1 = failure, -2 = network failure
	 */
	private int uploadChunk(final File file, final UploadTicket ticket, final JsonCall jsonCall)
	{
		int result;
		// Whole-percent progress before sending: storedSize 300000 of totalSize 1000000 gives 30.
		final float progress = (0<ticket.totalSize)
		? 100 * ticket.storedSize / ticket.totalSize
		: 0;
		reportProgress(progress);
		try
		{
			AnalyticsHelper.logDebug("UPLOAD", "Ticket: " + ticket.totalSize + ", " + ticket.storedSize);
			final long total = Math.max(0, ticket.totalSize);
			final long sent = Math.max(0, ticket.storedSize);
			// Clamped to 0..CHUNK_SIZE: with total 300000 and sent 262144 the length is 37856.
			final long length = Math.min(CHUNK_SIZE, Math.max(0, total - sent));
			// build multipart...
			final RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
					.addPart(
							Headers.of("Content-Disposition", "form-data; name=\"" + ticket.ticketId
									+ "\"; filename=\"" + ticket.ticketId + "\""),
							new ProgressRequestBody(file, sent, length, "application/octet-stream", new ProgressRequestBody.ProgressListener() {
								@Override
								public void onProgress(long transferred) {
									// Counts bytes already stored plus bytes written so far:
									// 262144 stored plus 18928 written of 300000 gives about 93.7.
									float progress = 100.0f * (sent + transferred) / total;
									AnalyticsHelper.logInfo("PROGRESS", ""+ progress);
									reportProgress(progress);
								}
							})
					).build();
			// The byte range goes in the start and length query parameters, with media type and
			// total alongside and a version header of 2.
			final Object response = jsonCall.post(
					ServerConfig.getSlideLegendUrl() + "/upload?start=" + sent + "&length=" + length
							+ "&transcoded=1&type=" + ticket.mediaType + "&total=" + total,
					null,
					requestBody,
					new Headers.Builder().add("X-Zaldaro-Version", "2").build()
			).result;
			final String responseStr = response instanceof byte[]
					? new String((byte[])response, "UTF-8")
					: null;
			AnalyticsHelper.logDebug("UPLOAD RESULT", responseStr == null? null : responseStr);
			// Any body lacking {"status":0}, or a non-byte response, is thrown as a RestException
			// and handled by the catch below.
			if(null == responseStr || !responseStr.contains("{\"status\":0}"))
				throw new RestException(Localizator.Id.api_error, responseStr);
			// storedSize advances only after the server accepted the chunk; reaching the total
			// returns 0, otherwise 1.
			if(ticket.storedSize + length == ticket.totalSize)
			{
				// final chunk uploaded, return success...
				ticket.storedSize = ticket.totalSize;
				result = 0; // file uploaded successfully
			}
			else
			{
				ticket.storedSize += length;
				result = 1; // chunk uploaded successfully
			}
		}
		catch (Exception e)
		{
			// ERROR_NETWORK tells the caller to retry without counting an attempt.
			if(NetworkErrors.isNetworkError(e))
			{
				AnalyticsHelper.logWarning("SL_UPLOAD", "Socket exception");
				result = ERROR_NETWORK;
			}
			else
			{
				AnalyticsHelper.logWarningWithThrowable("SL_UPLOAD", "Non-Socket exception", e);
				result = -1;
			}
		}
		return result;
	}

	private void reportProgress(float progress) {
		// Fractions are truncated, so 93.7 is reported as 93.
		listener.onProgress(ticket, (int) progress);
	}

	public void stop()
	{
		try
		{
			AnalyticsHelper.logInfo("JOB", "stop");
			// The flag makes the retry loop return false at its next check; the interrupt also
			// ends a pending retry sleep, whose exception reaches the runnable's catch and its -1
			// reports. Calling stop before start throws on the null worker, which the catch only
			// logs.
			stopped = true;
			worker.interrupt();
			worker = null;
		}
		catch (Exception e)
		{
			AnalyticsHelper.logError("SL_UPLOAD", "pool remove exception.", e);
		}
	}

	public UploadTicket getTicket()
	{
		return ticket;
	}

	public void setTicket(UploadTicket ticket)
	{
		this.ticket = ticket;
	}

	public long getLastProgress()
	{
		return lastProgress;
	}

	public void setLastProgress(long lastProgress)
	{
		this.lastProgress = lastProgress;
	}

	public boolean prepareVideo() {
		boolean result = true;
		VideoTranscodingParameters parameters = null;
		try {
			parameters = ticket.getVideoParameters();
		} catch (DeserializeException e) {}
		// Parameters that fail to deserialize count as missing: both listener methods get -1 and
		// preparation fails.
		if (parameters == null || parameters.codec == null) {
			AnalyticsHelper.logError("UPLOAD", "Invalid transcoding parameters");
			listener.onTicketFinished(ticket, -1);
			listener.onJobFinished(-1);
			result = false;
		} else {
			// With fastStart already set the file is uploaded unchanged; otherwise, after a
			// transcode attempt, fastStart is stored back into transcodingData and totalSize is
			// read from the file named by fileName.
			if (!parameters.fastStart) {
				int r = transcodeVideo(parameters, ticket.fileName);
				if (r != 0) {
					if (-1 == parameters.width && -1 == parameters.height) {
						AnalyticsHelper.logError("UPLOAD",
								"Transcoding error. no trim.");
					} else {
						AnalyticsHelper.logError("UPLOAD", "Transcoding error");
					}

					ticket.fileName = parameters.codec;
				} else {
					AnalyticsHelper.logInfo("JOB", "transcoded");
				}

				parameters.fastStart = true;
				ticket.transcodingData = BundleUtils.toByteArray(parameters);
				ticket.totalSize = new File(ticket.fileName).length();

				listener.onTranscoded();
			}
		}
		return result;
	}

	public boolean prepareImage() {
		boolean result = false;
		ImageTranscodingParameters parameters = null;
		try {
			parameters = ticket.getImageParameters();
		} catch (DeserializeException e) {}
		// Invalid image parameters end the job with -2 rather than -1.
		if (parameters == null || parameters.format == null) {
			AnalyticsHelper.logError("UPLOAD", "Invalid image transcoding parameters");
			listener.onTicketFinished(ticket, -1);
			listener.onJobFinished(-2);
		} else {
			// Transcoding runs when progressive is unset or the file is unreadable; a failed
			// transcode returns false without calling the listener.
			if (!parameters.progressive || !SlideUtils.isReadableFile(ticket.fileName)) {
				int r = transcodeImage(parameters, ticket.fileName);
				if (r != 0) {
					AnalyticsHelper.logError("UPLOAD",
							"Transcoding error");
					ticket.fileName = parameters.format;
				}
				else {
					result = true;
					parameters.progressive = true;
					ticket.transcodingData = BundleUtils.toByteArray(parameters);
					ticket.totalSize = new File(ticket.fileName).length();
					listener.onTranscoded();
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	public int getRestarts() {
		return restarts;
	}

	public void setRestarts(int restarts) {
		this.restarts = restarts;
	}
}
