/*
 * Uploads a story's media and then publishes the story, showing overall and per-item progress.
 * onResume starts a worker thread that loads the cached story and walks the background audio, then
 * each slide's video, image and audio tickets. For each pending ticket it creates a remote upload
 * ticket, hands it to the bound upload service, and finally asks StoryService to publish the story
 * with the collected ids. Progress fields are written from the worker thread and transcoder
 * callbacks, painted on the UI thread, and saved in the instance state. The upload service is
 * bound in onAttach (the LifecycleClient hook registered with the ClientRegistry in onCreate) and
 * must be bound before publishTicket runs, or the upload fails.
 */
package com.zaldaro.storyedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zaldaro.R;
import com.zaldaro.api.lib.domain.BackgroundAudio;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.upload.IUploadService;
import com.zaldaro.api.lib.upload.view.JobsView;
import com.zaldaro.transcode.Transcoder;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.SortedMap;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;

import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.ClientRegistry;
import unnamed.LifecycleClient;
import unnamed.Listener;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.StoryService2;
import unnamed.TicketStore;
import unnamed.UploadServiceConnection;

public class PublishStoryActivity extends AppCompatActivity implements LifecycleClient, Transcoder.Callback {
    public static final String STORY_ID_EXTRA = "com.zaldaro.STORY_ID";
    private static final long CHUNK_BYTES = 131072;
    private static final int UPDATE_DELAY_MS = 5000;
    private static final int MAX_ATTEMPTS = 10;
    private Long storyId;
    private ProgressBar totalProgressBar;
    private ProgressBar slideProgressBar;
    private TextView slideProgressLabel;
    private TextView totalPercentsView;
    /**
     * Percentage of pending tickets already handled, 0 to 100; set only by updateTicketProgress.
     */
    private float totalProgress;
    /**
     * Progress of the current item, 0 to 100, kept so onResume can repaint the slide bar.
     */
    private float slideProgress;
    /**
     * Extra percentage points added on top of totalProgress for the ticket in progress; stored by
     * updateTotalProgress and reused on resume.
     */
    private float delta;
    /**
     * Number of pending (status 1) tickets in the story; the divisor for every total-progress
     * calculation.
     */
    private int ticketCount;
    private Thread publishThread;
    private String progressText;
    UploadServiceConnection uploadService;
    private boolean resumed = false;
    private final ClientRegistry lifecycle = new ClientRegistry();
    private static final int JOBS_REQUEST_CODE = 1000;
    
    /**
     * True only while a slide's video ticket is handled; it selects the formula in
     * updateUploadProgress and gates onTranscoderProgress.
     */
    private boolean transcoding;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServices();
        setContentView(R.layout.activity_story_publish);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e) {
            // Ignore.
        }
        // Saved state is read first, so the intent below is consulted only when nothing was
        // restored and a recreated activity keeps the id it saved.
        storyId = BundleUtils.getLongOrDefault(savedInstanceState, STORY_ID_EXTRA, storyId);
        transcoding = BundleUtils.getBooleanOrDefault(savedInstanceState, "current_ticket_needs_transcoding", transcoding);
        ticketCount = BundleUtils.getIntegerOrDefault(savedInstanceState, "tickets_count", ticketCount);
       
        Intent intent = getIntent();
        if(null == storyId && null != intent && intent.hasExtra(STORY_ID_EXTRA)) {
            // Because hasExtra was checked, the -1 default applies only if the extra is not stored
            // as a long.
            storyId = intent.getLongExtra(STORY_ID_EXTRA, new Long(-1));
        }
        totalProgressBar = (ProgressBar)findViewById(R.id.total_progress);
        totalProgressBar.setMax(100);
        slideProgressBar = (ProgressBar)findViewById(R.id.slide_progress);
        slideProgressLabel = (TextView)findViewById(R.id.slide_progress_label);
        slideProgressBar.setMax(100);
        totalPercentsView = (TextView)findViewById(R.id.total_percents);
        totalProgress = BundleUtils.getFloatOrDefault(savedInstanceState, "total_progress", totalProgress);
        delta = BundleUtils.getFloatOrDefault(savedInstanceState, "delta", delta);
        slideProgress = BundleUtils.getFloatOrDefault(savedInstanceState, "slide_progress", slideProgress);
        // The slide label falls back to the R.string.slide text when nothing was saved.
        progressText = BundleUtils.getStringOrDefault(savedInstanceState, "slide_progress_text", getString(R.string.slide));
        // Registers this activity as a lifecycle client; onDestroy detaches every client again.
        lifecycle.attach(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or restored values fall back to their
        // defaults.
        BundleUtils.putLong(outState, STORY_ID_EXTRA, storyId);
        BundleUtils.putInteger(outState, "tickets_count", ticketCount);
        BundleUtils.putFloat(outState, "total_progress", totalProgress);
        BundleUtils.putFloat(outState, "delta", delta);
        BundleUtils.putFloat(outState, "slide_progress", slideProgress);
        BundleUtils.putString(outState, "slide_progress_text", progressText);
        BundleUtils.putBoolean(outState, "current_ticket_needs_transcoding", transcoding);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // publishThread is not saved, so it is null on the first resume and after recreation (a
        // new upload pass starts), but not after a plain pause.
        if(null == publishThread) {
            startPublishThread();
        }
        // Repaints both bars from the stored fields, since updates arriving while paused were not
        // drawn.
        updateTotalProgress(delta);
        slideProgressLabel.setText(progressText);
        slideProgressBar.setProgress((int)Math.floor(slideProgress));
    }
    
    private void updateTotalProgress(final float progress) {
        // delta is stored on the calling thread before posting; the runnable clamps totalProgress
        // + progress to 0..100. For example, 50 + 12.5 paints 62 on the bar and "62.5%", while
        // exactly 0 or 100 prints as "0%" or "100%".
        delta = progress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float ivalue = Math.min(100, Math.max(0, totalProgress + progress));
                totalProgressBar.setProgress((int)Math.floor(ivalue));
                totalPercentsView.setText(0 == ivalue || 100 == ivalue ? String.format("%d%%", (int)ivalue) : String.format("%03.1f%%", ivalue));
            }
        });
    }
    
    @Override
    protected void onPause() {
        // Cleared before super so callbacks from the worker thread stop touching views while
        // paused.
        resumed = false;
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        lifecycle.detachAll();
        stopPublishThread();
        super.onDestroy();
    }
    
    private void stopPublishThread() {
        if(null != publishThread) {
            // The interrupt sets the flag that uploadAllTickets checks between tickets; a running
            // upload call is not stopped by it.
            publishThread.interrupt();
            publishThread = null;
        }
    }
    
    private void startPublishThread() {
        // Start to upload.
        publishThread = new Thread() {
            // The volatile flag remembers an interrupt even after the thread's own interrupt
            // status is cleared, for example when an InterruptedException is thrown.
            // Thread.currentThread().isInterrupted() in uploadAllTickets reaches this override
            // because the current thread is this instance.
            volatile boolean interrupted = false;
            @Override
            public void interrupt() {
                super.interrupt();
                interrupted = true;
            }
            
            @Override
            public boolean isInterrupted() {
                return super.isInterrupted() ? true : interrupted;
            }
            
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = publishStory();
                } catch(Exception e) {
                    // Ignore...
                }
                // Any exception or a false result, including one caused by interruption, closes
                // the activity with RESULT_CANCELED on the UI thread.
                if(!ok) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }    
        };
        publishThread.start();
    }
    
    /**
     * Returns true once all tickets are handled and the publish request has been handed to
     * StoryService; the publish outcome arrives later through onPublishFinished.
     */
    private boolean publishStory() {
        boolean ok = false;
        Story story = loadStory();
        if(null != story) {
            SlideUtils.numberSlides(story);
            /* Upload tickets to prepare story. */
            int count = 1 + story.slides.size() * Slide.getVersion(); // Background audio plus the media of each slide.
            // uploadAllTickets fills slot 0 with the background audio and three consecutive slots
            // per slide, so with two slides it writes slots 0 to 6.
            String [] storyTickets = new String[count];
            UploadTicket [] tickets = new UploadTicket[count];
            /* Upload not published tickets(with new remote upload ticket generation). */
            if(uploadAllTickets(story, storyTickets, tickets)) {
                /* Publish all uploaded tickets. */
                uploadStory(story, storyTickets, tickets);
                ok = true;
            }
        }
        return ok;
    }

    private boolean uploadAllTickets(Story story, String [] ss, UploadTicket [] tickets) {
        boolean res = false;
        // The store is opened once per pass and closed in finally, so the early returns below also
        // close it.
        TicketStore ticketStore = TicketStore.open(this);
        try {
            if(null == story.backgroundAudio) {
                // A missing background audio is replaced with an empty object so its ticket field
                // can be read without a null check.
                story.backgroundAudio = new BackgroundAudio();
            }
            String accessToken = StoryService.getInstance(this).getAccessToken();
            JsonCall call = new JsonCall(this);
            // The pending count must be known before the first progress update, because it is the
            // divisor.
            countTickets(story);
            updateTicketProgress(0);
            
            transcoding = false;
            
            int index = 0;
            int progress = 0;
            
            // Upload bg audio
            Pair<UploadTicket,Integer> pr = uploadTicket(accessToken, call, ss, tickets, index, story.backgroundAudio.ticket, ticketStore);
            story.backgroundAudio.ticket = pr.first;
            // A returned ticket with progress -1 aborts the whole pass and reports failure.
            if(null != story.backgroundAudio.ticket && -1 == story.backgroundAudio.ticket.progress) {
                return false;
            }
            // pr.second is 1 for a pending ticket and 0 otherwise, so with four pending tickets
            // the total reads 50% after two of them.
            progress += pr.second;
            updateTicketProgress(progress);
            
            ++index;
            for(Slide slide : story.slides) {
                // Interruption is checked only between tickets, so cancelling takes effect after
                // the current upload call returns.
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }
                transcoding = true;
                
                // Post-increment gives slide k the slots 1+3k (video), 2+3k (image) and 3+3k
                // (audio).
                int videoIndex = index++;
                pr = uploadTicket(accessToken, call, ss, tickets, videoIndex, slide.video, ticketStore);
                slide.video = pr.first;
                if(null != slide.video && -1 == slide.video.progress) {
                    return false;
                }
                progress += pr.second;
                updateTicketProgress(progress);
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }
                
                transcoding = false;
                
                int imageIndex = index++;
                pr = uploadTicket(accessToken, call, ss, tickets, imageIndex, slide.image, ticketStore);
                slide.image = pr.first;
                if(null != slide.image && -1 == slide.image.progress) {
                    return false;
                }
                progress += pr.second;
                updateTicketProgress(progress);
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }
                int audioIndex = index++;
                pr = uploadTicket(accessToken, call, ss, tickets, audioIndex, slide.audio, ticketStore);
                slide.audio = pr.first;
                if(null != slide.audio && -1 == slide.audio.progress) {
                    return false;
                }
                progress += pr.second;
                updateTicketProgress(progress);
                
            }
            // Reached only when every ticket passed; any exception is logged and leaves the result
            // false.
            res = true;
        } catch(Exception e) {
            AnalyticsHelper.logError("PUBLISH", "Error", e);
        } finally {
            TicketStore.closeDatabase(ticketStore);
        }
        return res;
    }
    
    private void updateTicketProgress(final int index) {
        runOnUiThread(new Runnable() {
            @Override 
            public void run() {
                // The parameter counts handled pending tickets, not a slot index; a zero ticket
                // count yields 0% instead of dividing by zero. updateTotalProgress(0) then clears
                // delta, but only while resumed.
                totalProgress = ((ticketCount > 0) ? (100.0f * index / ticketCount) : 0.0f);
                if(resumed)
                    updateTotalProgress(0.0f);
            }
        });
    }

    private void countTickets(Story story) {
        // Counts only tickets with status 1 across the background audio and each slide's video,
        // audio and image.
        ticketCount = countIfPending(story.backgroundAudio.ticket);
        for(Slide slide : story.slides) {
            int count = countIfPending(slide.video) + countIfPending(slide.audio);
            count += countIfPending(slide.image);
            ticketCount += count;
        }
        AnalyticsHelper.logInfo("TICKETS", "<<< <<< <<< " + ticketCount + " >>> >>> >>>");
    }
    
    private int countIfPending(UploadTicket ticket) {
        return ticket == null ? 0 : (int) (1 == ticket.status ? 1 : 0);
    }
    
    private Pair<UploadTicket, Integer> uploadTicket(String accessToken, JsonCall call, String [] ss, UploadTicket [] tickets, int index, UploadTicket ticket, TicketStore ticketStore) throws InterruptedException, RestException, SocketException, UnknownHostException, JsonProcessingException, RemoteException {
        Pair<UploadTicket, Integer> pr = null;
        // Only pending tickets are uploaded. Others pass through unchanged with a count of 0, and
        // their slots in ss and tickets stay null.
        if(null != ticket && 1 == ticket.status) {
            // Check if we have already uploaded this ticket.
            int n = findTicketIndex(ss, ticket.ticketId, index);
            // A local ticket id already seen in an earlier slot is not uploaded again. If slots 2
            // and 5 hold the same image id, slot 5 gets the remote ticket of slot 2 and still
            // counts as processed.
            if(-1 != n) {
                // Reuse already uploaded ticket.
                ss[index] = ticket.ticketId;
                ticket = tickets[index] = tickets[n];
                pr = new Pair<UploadTicket, Integer>(ticket, 1); // processed = 1
            }
            else {
                // ss keeps the local ticket id, while tickets keeps the remote ticket returned by
                // createRemoteTicket.
                ss[index] = ticket.ticketId;
                ticket = tickets[index] = createRemoteTicket(accessToken, call, ticket, ticketStore);
                pr = new Pair<UploadTicket, Integer>(ticket, 1); // processed = 1
            }
        }
        else {
            pr = new Pair<UploadTicket, Integer>(ticket, 0);
        }
        return pr;
    }

    private int findTicketIndex(String[] ss, String ticketId, int index) {
        // Linear search over the slots before index only; -1 means no match. ticketId must not be
        // null, because equals is called on it.
        int res = -1;
        for(int i = 0; i < index; ++i) {
            if(ticketId.equals(ss[i])) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Upload specified ticket and returns <b>remote</b> ticket that may be published to the server.
     * @param accessToken access token
     * @param call JSON call
     * @param ticket ticket to upload
     * @param ticketStore DB table with published tickets
     * @return Uploaded ticket
     * @throws RestException
     * @throws UnknownHostException
     * @throws SocketException
     * @throws InterruptedException
     * @throws JsonProcessingException
     * @throws RemoteException 
     */
    private UploadTicket createRemoteTicket(String accessToken, JsonCall call, UploadTicket ticket, TicketStore ticketStore) throws RestException, UnknownHostException, SocketException, InterruptedException, JsonProcessingException, RemoteException {
        if(null == ticket) {
            return null;
        }
        String path = ticket.fileName;
        if(null == path || path.length() <= 0) {
            return ticket; // Fake ticket.
        }
        // Requests a new remote upload ticket, passing the local ticket's media type, its
        // errorText field as the extension, and its total size.
        UploadTicket uploadTicket = (UploadTicket) call.get(ServerConfig.getSlideLegendUrl() + "/api/upload/create?access_token=" + accessToken + "&type=" + ticket.mediaType + "&extension=" + ticket.errorText + "&size=" + ticket.totalSize, new TypeReference<UploadTicket>(){}).result;
        UploadTicket.copyTicket(ticket, uploadTicket, 0);
        uploadTicket.checksum = getStoryTitle(); // Prefill short info.
        AnalyticsHelper.logInfo("Job", "Publish local ticket[" + ticket.ticketId + " | " + uploadTicket.ticketId + " | " + uploadTicket.fileName + "]");
        // Publishing happens before returning, so the returned ticket has already been handed to
        // the upload service and stored with status 0.
        publishTicket(accessToken, ticket.ticketId, uploadTicket, ticketStore);
        return uploadTicket;
    }

    private String getStoryTitle() {
        // Reloads the story from the cache on every call; a null story or a null or empty title
        // falls back to the R.string.unnamed text.
        Story story = loadStory();
        if(null != story) {
            if(null != story.title && !story.title.isEmpty()) {
                return story.title;
            }
        }
        return getString(R.string.unnamed);
    }

    private void publishTicket(String accessToken, String localTicketId, UploadTicket ticket, TicketStore ticketStore) throws InterruptedException, RemoteException {
        if(null != uploadService) {
            AnalyticsHelper.logInfo("UPLOAD", "publishing: " + ticket.ticketId);
            uploadService.getService().publish(accessToken, ticket);
            AnalyticsHelper.logInfo("UPLOAD", "published: " + ticket.ticketId);
            
            // The status changes only after publish returns without throwing, so a failed
            // hand-over leaves the ticket pending.
            ticket.status = 0;
    
            // Stored under the local id, which links the local ticket to its remote counterpart.
            ticketStore.updateTicket(localTicketId, ticket);
        }
        else {
            // Without a bound service nothing is handed over or stored, so the upload fails.
            AnalyticsHelper.logError("UPLOAD", "null == connection");
            throw new RemoteException("null == connection");
        }
    }

    private void updateUploadProgress(float v) {
        progressText = getString(R.string.uploading);
        updateSlideProgress(v);
        if(transcoding) {
            // A video ticket counts as two halves, transcoding and then uploading. With
            // ticketCount 4 and v 50, (100 + 50) / 8 = 18.75 points are added; otherwise 50 / 4 =
            // 12.5.
            v = (100.0f + v) / (ticketCount * 2);
        }
        else {
            v = v / ticketCount;
        }
        updateTotalProgress(v);
    }

    private void updateSlideProgress(final float f) {
        // Stored before posting so onResume can restore the bar; views are updated only while
        // resumed.
        slideProgress = f;
        runOnUiThread(new Runnable() {
            @Override 
            public void run() {
                if(resumed) {
                    slideProgressLabel.setText(progressText);
                    slideProgressBar.setProgress((int)Math.floor(f));
                }
            }
        });
    }

    private void uploadStory(Story story, String[] ss, UploadTicket[] tickets) {
        // Passes the local ids and the remote tickets; the listener's result is moved to the UI
        // thread before onPublishFinished runs.
        StoryService.getInstance(this).publishStory(this, story, ss, tickets, new Listener() {
            @Override
            public void onStoryLoaded(final Story story, SortedMap<Long, Story> current, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPublishFinished(story, error);
                    }
                });
            }
        });
    }

    private void onPublishFinished(Story story, String error) {
        // A null story means publishing failed; closing or cancelling the dialog ends the activity
        // with RESULT_CANCELED.
        if(null == story) {
            // Error...
            if(null == error) {
                error = getString(R.string.unable_to_publish_story);
            }
            new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.publish_error)
                .setMessage(error)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelAndFinish();
                    }
                })
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelAndFinish();
                    }
                })
                .show()
                ;
        }
        else {
            // Takes the id of the story returned by the publish call, which is what
            // finishWithResult reports.
            storyId = story.storyId;
            // When any ticket was pending, the jobs screen is shown first, and its return is
            // handled in onActivityResult.
            if(ticketCount > 0) {
                startActivityForResult(new Intent(this, JobsView.class).putExtra("CLOSE_ON_COMPLETE", true), JOBS_REQUEST_CODE);
            }
            else {
                finishWithResult();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(JOBS_REQUEST_CODE == requestCode) {
            // Any result from the jobs screen, cancelled or not, finishes with RESULT_OK and the
            // story id.
            finishWithResult();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void finishWithResult() {
        setResult(RESULT_OK, new Intent().putExtra(STORY_ID_EXTRA, storyId));
        finish();
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initServices() {
        StoryService.getInstance(this);
    }
    
    Long getStoryId() {
        return storyId;
    }
    
    private Story loadStory() {
        Long storyId = getStoryId();
        // Without an id there is nothing to publish; the resulting null makes publishStory return
        // false and cancel the activity.
        if(null == storyId) {
            AnalyticsHelper.logError(PublishStoryActivity.class.getSimpleName(), "null == storyId");
            return null;
        }
        return StoryService2.getCachedStory(storyId);
    }

    @Override
    public void onTranscoderProgress(final int progress) {
        progressText = getString(R.string.converting);
        updateSlideProgress(progress);
        // Transcoding fills only the first half of a video ticket. With progress 50 and
        // ticketCount 4, 50 / 8 = 6.25 points are added, and updateUploadProgress continues from
        // 100 / 8.
        if(transcoding) {
            updateTotalProgress((float)progress / (ticketCount*2));
        }
    }

    @Override
    public void onAttach() {
        // Binds only once; the listener callbacks are empty, so a connect or disconnect changes
        // nothing here.
        if(null == uploadService) {
            uploadService = new UploadServiceConnection(this);
            uploadService.bind(new UploadServiceConnection.ServiceListener() {
                @Override
                public void onConnected(IUploadService service) throws Exception {
                    
                }
                
                @Override
                public void onDisconnected(IUploadService service) throws Exception {
                    
                }
            });
        }
    }

    @Override
    public void onDetach() {
        if(null != uploadService) {
            // Nulling the field lets the next onAttach bind again, and makes publishTicket throw
            // until that happens.
            uploadService.unbind();
            uploadService = null;
        }
    }
}
