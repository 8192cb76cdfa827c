/*
 * Shows the upload tickets held by an upload service and tracks how many are still active. Tickets
 * live in the tickets map, keyed by ticketId, and are copied into ticketList, which backs the list
 * adapter. When the service connects, the map is replaced with the service's tickets and a
 * listener is registered. Listener callbacks write retryCount and pass the ticket to
 * onTicketUpdated, which posts to the UI thread to update the map, the list and the status.
 * updateStatus counts tickets that are still transcoding or below 100 and sets the title, menu
 * label and header to match. When none remain and closeOnComplete is set, it finishes the activity
 * after two seconds.
 */
package com.zaldaro.api.lib.upload.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.upload.IUploadListener;
import com.zaldaro.api.lib.upload.IUploadService;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.ClientRegistry;
import unnamed.LifecycleClient;
import unnamed.UploadServiceConnection;

/**
 * Displays all currently active upload items. Listens to events using the UploadService API.
 */
public class JobsView extends AppCompatActivity implements LifecycleClient {
    /**
     * The same key is read from the launching intent and written to and read from the saved-state
     * bundle.
     */
    public static final String CLOSE_ON_COMPLETE_EXTRA = "CLOSE_ON_COMPLETE";
    /**
     * Attached in onCreate and released with detachAll in onDestroy.
     */
    protected final ClientRegistry lifecycleHelper = new ClientRegistry();
    protected boolean serviceBound;
    /**
     * A second update for the same ticketId replaces the earlier entry. Blocks that change this
     * map synchronize on it.
     */
    protected HashMap<String, UploadTicket> tickets = new HashMap<>();
    UploadServiceConnection uploadServiceConnection;
    ListView listView;
    /**
     * Backing list shared with ticketAdapter. It is refilled from tickets.values(), so rows follow
     * HashMap iteration order, not arrival order.
     */
    private final ArrayList<UploadTicket> ticketList = new ArrayList<>();
    private ArrayAdapter<UploadTicket> ticketAdapter;
    /**
     * Recomputed from zero on every updateStatus call.
     */
    private int activeTicketCount = 0;
    /**
     * Null until onCreateOptionsMenu runs, so setMenuTitle also stores the label in menuTitleRes
     * for a menu created later.
     */
    private MenuItem menuItem;
    /**
     * Created during construction, so it posts to the thread that built the activity, which is the
     * main thread.
     */
    private Handler handler = new Handler();
    private TextView headerView;
    private boolean closeOnComplete = false;
    private int menuTitleRes = R.string.close;
    /**
     * Service callbacks can arrive on a binder thread, so both methods hand off to onTicketUpdated
     * instead of touching views.
     */
    private IUploadListener uploadListener = new IUploadListener.Stub() {
        @Override
        public void onProgress(UploadTicket ticket, int progress) throws RemoteException {
            // The progress value is stored in retryCount. bindTicketView and updateStatus read it
            // as a percentage, where 100 or more means finished.
            ticket.retryCount = progress;
            onTicketUpdated(ticket);
        }

        @Override
        public void onStateChanged(UploadTicket ticket) throws RemoteException {
            // A state change is treated as finished: retryCount is forced to 100, so the ticket
            // only stays active if it is transcoding.
            ticket.retryCount = 100;
            onTicketUpdated(ticket);
        }
    };
    /**
     * Posted by updateStatus when nothing is active. It is cancelled in onStop and whenever active
     * tickets reappear.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved-state value wins over the intent extra, and the intent extra defaults to false.
        closeOnComplete = BundleUtils.getBooleanOrDefault(savedInstanceState, CLOSE_ON_COMPLETE_EXTRA,
                getIntent().getBooleanExtra(CLOSE_ON_COMPLETE_EXTRA, false));
        // Falls back to the current empty map when there is no saved state.
        tickets = (HashMap<String, UploadTicket>) BundleUtils.restoreObject(savedInstanceState,
                "tickets", tickets);
        activeTicketCount = 0;
        setContentView(R.layout.activity_jobs_view);
        listView = (ListView) findViewById(android.R.id.list);
        headerView = TextView.class.cast(findViewById(R.id.header));
        lifecycleHelper.attach(this);
        // Runs before the service connects. On a fresh launch the map is empty, so the count is 0
        // and a close may be scheduled until onConnected delivers active tickets and cancels it.
        updateStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        BundleUtils.putBoolean(outState, CLOSE_ON_COMPLETE_EXTRA, closeOnComplete);
        BundleUtils.putSerializable(outState, "tickets", tickets);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses menuTitleRes so that a label chosen by updateStatus before the menu existed still
        // applies.
        menuItem = menu.add(menuTitleRes);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only one item is ever added, so any selection, labelled Close or Hide, ends the activity
     * with RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshAdapter reads the map, so it runs under the same lock as the service callbacks.
        synchronized (tickets) {
            refreshAdapter();
        }
    }

    @Override
    protected void onStop() {
        // Keeps a stopped activity from finishing itself. The next updateStatus call can schedule
        // the close again.
        handler.removeCallbacks(closeRunnable);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.detachAll();
        super.onDestroy();
    }

    /**
     * Builds a new adapter on each call (from onResume and onConnected), then recounts active
     * tickets. Callers hold the tickets lock.
     */
    private void refreshAdapter() {
        ticketList.clear();
        ticketList.addAll(tickets.values());
        ticketAdapter = new ArrayAdapter<UploadTicket>(this, R.layout.item_ticket,
                R.id.text, ticketList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View ticketView = super.getView(position, convertView, parent);
                // super.getView inflates or recycles item_ticket, and bindTicketView then fills in
                // its fields.
                ticketView = bindTicketView(this, position, ticketView, parent);
                return ticketView;
            }
        };
        listView.setAdapter(ticketAdapter);
        updateStatus();
    }

    /**
     * Fills one row from a ticket. For example, a video ticket with retryCount 40 and no
     * transcoding parameters shows "uploading" with the bar at 40.
     */
    protected View bindTicketView(ArrayAdapter<UploadTicket> adapter, int position, View convertView, ViewGroup parent) {
        UploadTicket ticket = adapter.getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        TextView stateView = (TextView) convertView.findViewById(R.id.state);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
        // Video is the default for any mediaType other than Image or Audio.
        int typeStringId = R.string.video_slide_ticket_description0;
        switch (ticket.mediaType) {
            case Image:
                typeStringId = R.string.image_slide_ticket_description0;
                break;
            case Audio:
                typeStringId = R.string.audio_slide_ticket_description0;
                break;
            default:
                break;
        }
        // checksum is the format argument of the description string, and contentType is appended
        // after it.
        textView.setText(getString(typeStringId, ticket.checksum) + ticket.contentType);
        // Even positions are shaded light gray and odd ones are transparent.
        convertView.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.light_gray :
                R.color.transparent));
        VideoTranscodingParameters videoParameters = getTranscodingParameters(ticket);
        // Transcoding takes precedence over progress: retryCount is only compared with 100 when
        // the ticket is not transcoding.
        if (videoParameters != null && !videoParameters.fastStart) {
            stateView.setText(R.string.transcoding);
        } else {
            stateView.setText(100 > ticket.retryCount ? R.string.uploading : R.string.completed);
        }
        progressBar.setProgress(ticket.retryCount);
        return convertView;
    }

    /**
     * Any exception from getVideoParameters gives null, which callers treat as not transcoding.
     */
    private VideoTranscodingParameters getTranscodingParameters(UploadTicket ticket) {
        VideoTranscodingParameters videoParameters = null;
        try {
            videoParameters = ticket.getVideoParameters();
        } catch (Exception ignored) {
        }
        return videoParameters;
    }

    @Override
    public void onAttach() {
        // Binds at most once per connection object. onDetach clears the field so that a later
        // attach can bind again.
        if (null == uploadServiceConnection) {
            uploadServiceConnection = new UploadServiceConnection(this);
            uploadServiceConnection.bind(new UploadServiceConnection.ServiceListener() {
                @Override
                public void onConnected(IUploadService service) throws Exception {
                    if (null != service) {
                        // Replaces the map wholesale with the service's snapshot before rebuilding
                        // the adapter, so stale local tickets are dropped.
                        synchronized (tickets) {
                            tickets.clear();
                            for (UploadTicket ticket : service.getTickets()) {
                                tickets.put(ticket.ticketId, ticket);
                            }
                            refreshAdapter();
                        }
                        // Set before registering so that unregisterCallback knows there is a
                        // listener to remove. This also means ticketAdapter exists before any
                        // callback reaches onTicketUpdated.
                        serviceBound = true;
                        service.registerListener(uploadListener);
                    }
                }

                @Override
                public void onDisconnected(IUploadService service) throws Exception {
                    if (null != service) {
                        unregisterCallback();
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Unregisters first, because unregisterCallback needs the connection's service, and unbind
        // clears that connection.
        unregisterCallback();
        if (null != uploadServiceConnection) {
            uploadServiceConnection.unbind();
            uploadServiceConnection = null;
        }
    }

    public void unregisterCallback() {
        try {
            // serviceBound is cleared before the remote call, so a repeat call does nothing even
            // if unregistering throws.
            if (null != uploadServiceConnection && null != uploadListener && serviceBound) {
                serviceBound = false;
                IUploadService uploadService = uploadServiceConnection.getService();
                if (null != uploadService) {
                    uploadService.unregisterListener(uploadListener);
                }
            }
        } catch (RemoteException e) {
            // The RemoteException is logged, not rethrown, so detaching continues to unbind.
            AnalyticsHelper.logError("SL_UPLOAD", "unregister callback exception.", e);
        }
    }

    /**
     * Updates the existing adapter in place with notifyDataSetChanged instead of building a new
     * one as refreshAdapter does.
     */
    protected void onTicketUpdated(final UploadTicket ticket) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (tickets) {
                    tickets.put(ticket.ticketId, ticket);
                    ticketList.clear();
                    ticketList.addAll(tickets.values());
                    ticketAdapter.notifyDataSetChanged();
                    updateStatus();
                }
            }
        });
    }

    protected void updateStatus() {
        // Example: tickets with retryCount 100, 100 and 40 and no transcoding give a count of 1,
        // so the title shows one item and the menu reads Hide.
        activeTicketCount = 0;
        for (UploadTicket ticket : tickets.values()) {
            VideoTranscodingParameters videoParameters = getTranscodingParameters(ticket);
            boolean transcoding = videoParameters != null && !videoParameters.fastStart;
            if (transcoding || 100 > ticket.retryCount) {
                activeTicketCount++;
            }
        }
        if (0 == activeTicketCount) {
            setTitle(R.string.upload_done);
            setMenuTitle(R.string.close);
            headerView.setText(getString(R.string.queue_empty));
            if (closeOnComplete) {
                // Removing first leaves at most one pending close. Each zero-count update restarts
                // the 2000 ms delay.
                handler.removeCallbacks(closeRunnable);
                handler.postDelayed(closeRunnable, 2000);
            }
        } else {
            // Any active ticket cancels a close that was already scheduled.
            handler.removeCallbacks(closeRunnable);
            setMenuTitle(R.string.hide);
            setTitle(getString(R.string.upload_items, activeTicketCount));
            headerView.setText(R.string.system_working);
        }
    }

    private void setMenuTitle(int menuTitle) {
        this.menuTitleRes = menuTitle;
        if (null != menuItem) {
            menuItem.setTitle(menuTitle);
        }
    }
}
