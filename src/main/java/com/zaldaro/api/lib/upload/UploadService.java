/*
 * Android service that keeps a process-wide table of upload jobs keyed by ticket id. It persists
 * the jobs through JobStore and relays each job's progress and results to registered remote
 * listeners. Clients bind and call ServiceBinder; publish goes through runJob, which creates a job
 * with its own listener and hands it to addJob to be stored and started. Job callbacks update the
 * table under its lock and post broadcasts to a dedicated handler thread, which also runs delayed
 * retries of failed jobs. Stored jobs are restarted in onCreate, then saved and stopped in
 * onDestroy.
 */
package com.zaldaro.api.lib.upload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Pair;

import com.zaldaro.api.lib.domain.UploadTicket;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnalyticsHelper;
import unnamed.JobStore;
import unnamed.UploadJob;

// this service is responsible for starting upload jobs & 
// communicate with callbacks like: onProgress, onStateChanged...
public class UploadService extends Service {
	
	/**
	 * The table is static, so every instance in the process shares it. Reads and writes in this
	 * class lock on the map itself; addJob relies on its caller, runJob, to hold that lock.
	 */
	static final Map<String, UploadJob> jobs = new HashMap<String, UploadJob>();
	
	private final IUploadService.Stub binder = new ServiceBinder();
	final RemoteCallbackList<IUploadListener> listeners = new RemoteCallbackList<IUploadListener>();
	/**
	 * Counts register and unregister calls, including those with a null callback. The count is
	 * only logged.
	 */
	int listenerCount;
	
	private final HandlerThread handlerThread = new HandlerThread("broadcast_handler_thread", Process.THREAD_PRIORITY_DEFAULT);
	final Handler handler;
	
	public UploadService() {
		// The thread is started before its looper is taken, because getLooper needs a running
		// thread to have created one.
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		listenerCount = 0;
	}	
	
	@Override
	public void onCreate() {
		AnalyticsHelper.logDebug("SL_UPLOAD", "Created.");
		
		loadJobs();
	}
	
	/**
	 * A null lastProgress means a new job, which is persisted before it starts. A non-null value
	 * comes from a stored job and only restores its progress. Callers hold the jobs lock.
	 */
	public void addJob(UploadJob job, Long lastProgress) {
		// Initial state.
		if (lastProgress == null) {
			JobStore.save(this, job);
		} else {
			job.setLastProgress(lastProgress);
		}
		jobs.put(job.getTicket().ticketId, job);
		onJobsChanged();
		
		job.start();
	}
	
	private void onJobsChanged() {}
	
	@Override
	public void onDestroy() {
		AnalyticsHelper.logDebug("SL_UPLOAD", "Destroyed.");
		
		saveJobs();
		// kill unregisters every listener. Quitting the looper drops any broadcasts and retries
		// still waiting in its queue.
		listeners.kill();
		handlerThread.quit();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		AnalyticsHelper.logDebug("SL_UPLOAD", "Bound.");
		
		return binder;
	}
	
	final class ServiceBinder extends IUploadService.Stub {
		
		private ServiceBinder() {}
		
		public void registerListener(IUploadListener callback) {
			listenerCount++;
			AnalyticsHelper.logDebug("SL_UPLOAD", "Register callbacks: " + listenerCount);
			if (callback != null) {
				listeners.register(callback);
			}
		}

		public void unregisterListener(IUploadListener callback) {
			listenerCount--;
			AnalyticsHelper.logDebug("SL_UPLOAD", "Unregister callbacks: " + listenerCount);
			if (callback != null) {
				listeners.unregister(callback);
			}
		}
		
		public void removeTicket(UploadTicket ticket) throws RemoteException {
			synchronized (jobs) {
				// The ticket must be non-null, because its id is read here.
				AnalyticsHelper.logInfo("SL_UPLOAD", "remove ticket: " + ticket.ticketId);
				UploadJob job = jobs.remove(ticket.ticketId);
				if (job != null) {
					JobStore.delete(UploadService.this, job);
					job.stop();
				}
				onJobsChanged();
			}
		}
		
		public void publish(String accessToken, UploadTicket ticket) throws RemoteException {
			AnalyticsHelper.logInfo("SL_UPLOAD", "publishing...");
			// UploadJob opens the ticket with the token it finds in filePath.
			ticket.filePath = accessToken;
			// Newly published jobs start with a restart count of 2.
			runJob(new Pair<UploadTicket, Integer>(ticket, 2), null);
		}

		public UploadTicket[] getTickets() throws RemoteException {
			synchronized (jobs) {
				final UploadTicket[] result = new UploadTicket[jobs.size()];
				int i = 0;
				for (UploadJob job: jobs.values()) {
					result[i++] = job.getTicket();
				}
				return result;
			}
		}
	}
	
	
	public void runJob(final Pair<UploadTicket, Integer> ticketRestarts, final Long lastProgress) {
		final UploadJob.JobListener listener;
		final UploadTicket ticket;
		final String ticketId;
		final int restarts;
		
		synchronized (UploadService.jobs) {			
			ticket = ticketRestarts.first;
			restarts = ticketRestarts.second;
			ticketId = ticket.ticketId;
			// A ticket already in the table is ignored, so a repeated publish or reload does not
			// start a second job.
			if(!jobs.containsKey(ticketId)) {
				listener = new UploadJob.JobListener() {
					public void onTicketFinished(UploadTicket ticket, int result) {
						broadcastStateChanged(ticket, result);
					}
					public void onProgress(UploadTicket ticket, int progress) {
						broadcastProgress(ticket, progress);
					}
					public void onTranscoded() {
						synchronized (jobs) {
							final UploadJob job = jobs.get(ticketId);
							if (job != null) {
								AnalyticsHelper.logInfo("SL_UPLOAD", "update jobs");
								// Replace the stored job with its current state.
								JobStore.delete(UploadService.this, job);
								JobStore.save(UploadService.this, job);
								
								broadcastProgress(job.getTicket(), 100);
							} else {
								AnalyticsHelper.logError("SL_UPLOAD", "unable to update job");
							}
						}		
					}
					public void onJobFinished(int result) {
						synchronized (UploadService.jobs) {
							final UploadJob job = jobs.remove(ticketId);
							if (result >= 0 || job == null) {
								// everything is good.
								if (job != null) {
									JobStore.delete(UploadService.this, job);
								}
							} else {
								// Example: with restarts 2 and result -2, attempts becomes 1, so
								// the job reruns after 5 s with a count of 1. A second -2 brings
								// attempts to 0, and the stored job is deleted. Any other negative
								// result leaves the count unchanged.
								int attempts = 0;
								if (job != null) {
									attempts = job.getRestarts();
								}
								if (job != null && -2 == result) {
									job.setRestarts(--attempts);									
								}
								// Restart
								if	(attempts > 0) {
									AnalyticsHelper.logInfo("TRANSCODE", "Attempts left: " + attempts);								
									final int multiplier = attempts;
									// The retry runs on the handler thread and passes the
									// lastProgress of the first run. It re-enters runJob, which
									// adds the job to the table again because it was removed
									// above.
									handler.postDelayed(new Runnable() {
										public void run() {
											runJob(new Pair<UploadTicket, Integer>(job.getTicket(), multiplier), lastProgress);
										}
									}, 5000L);
								} else {
									JobStore.delete(UploadService.this, job);
								}
							}
							onJobsChanged();
						}
					}
				};
				
				final UploadJob job = new UploadJob(UploadService.this, ticket, restarts, listener);
				addJob(job, lastProgress);
			}
		}
		
	}

	protected void loadJobs() {
		try {
			synchronized (jobs) {
				for (Map.Entry<Long, Pair<UploadTicket, Integer>> entry: JobStore.load(this).entrySet()) {
					final Long lastProgress = entry.getKey();
					final Pair<UploadTicket, Integer> job = entry.getValue(); 
					runJob(job, lastProgress);
				}
			}
		} catch (Exception e) {
			AnalyticsHelper.logError("Upload", "Unable to load jobs.");
		}
	}
	
	protected void saveJobs() {
		AnalyticsHelper.logInfo("SL_UPLOAD", "store jobs");
		synchronized (jobs) {
			for (UploadJob job: jobs.values()) {
				JobStore.save(UploadService.this, job);
				job.stop();
			}
			// Clearing the static table lets a later onCreate reload these jobs, since runJob
			// skips ids already present.
			jobs.clear();		
		}
	}
	
	public void broadcastStateChanged(final UploadTicket ticket, final int result) {
		// Listeners read the result from the ticket's progress field, which is set before the
		// post.
		ticket.progress = result;
		handler.post(new Runnable() {				
			public void run() {
				// beginBroadcast must be paired with finishBroadcast, hence the finally block.
				// Running every broadcast on the one handler thread keeps broadcasts from
				// overlapping.
				int n = listeners.beginBroadcast();
				try {
			    	for (int i=0; i<n; i++) {
			    		try {
			    			listeners.getBroadcastItem(i).onStateChanged(ticket);
			    		} catch (RemoteException e) {
			    			// The RemoteCallbackList will take care of removing
			    			// the dead object for us.
			    		}
			    	}
					
				} finally {
					listeners.finishBroadcast();
				}
			}
		});
	}
			

	public void broadcastProgress(final UploadTicket ticket, final int progress) {
		handler.post(new Runnable() {
			public void run() {
				int n = listeners.beginBroadcast();
				
				try {
			    	for (int i=0; i<n; i++) {
			    		try {
			    			listeners.getBroadcastItem(i).onProgress(ticket, progress);
			    		} catch (RemoteException e) {
			    			// The RemoteCallbackList will take care of removing
			    			// the dead object for us.
			    		}
			    	}
					
				} finally {
					listeners.finishBroadcast();
				}
			}
		});
	}
	
}
