package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import com.zaldaro.api.lib.domain.UploadTicket;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the upload jobs across service restarts: one preference entry per ticket id holding the
 * serialized ticket, its restart count and the last progress. load hands them back as entries
 * keyed by that progress, as UploadService.loadJobs reads them.
 */
public final class JobStore {

	private static final String PREFERENCES = "com.zaldaro.UPLOAD_JOBS";

	private JobStore() {
	}

	public static void save(Context context, UploadJob job) {
		UploadTicket ticket = job.getTicket();
		String value = job.getLastProgress() + ":" + job.getRestarts() + ":"
				+ Base64.encodeToString(BundleUtils.toByteArray(ticket), Base64.NO_WRAP);
		preferences(context).edit().putString(ticket.ticketId, value).apply();
	}

	public static void delete(Context context, UploadJob job) {
		preferences(context).edit().remove(job.getTicket().ticketId).apply();
	}

	public static Map<Long, Pair<UploadTicket, Integer>> load(Context context) throws Exception {
		// Jobs often share a progress value (0 before they start), so each stays an entry of its
		// own instead of a key that the next equal one would replace.
		final Set<Map.Entry<Long, Pair<UploadTicket, Integer>>> jobs = new LinkedHashSet<Map.Entry<Long, Pair<UploadTicket, Integer>>>();
		for (Object stored : preferences(context).getAll().values()) {
			String[] parts = ((String) stored).split(":", 3);
			UploadTicket ticket = (UploadTicket) BundleUtils.fromByteArray(Base64.decode(parts[2], Base64.NO_WRAP));
			jobs.add(new AbstractMap.SimpleEntry<Long, Pair<UploadTicket, Integer>>(Long.valueOf(parts[0]), new Pair<UploadTicket, Integer>(ticket, Integer.valueOf(parts[1]))));
		}
		return new AbstractMap<Long, Pair<UploadTicket, Integer>>() {
			@Override
			public Set<Map.Entry<Long, Pair<UploadTicket, Integer>>> entrySet() {
				return jobs;
			}
		};
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
