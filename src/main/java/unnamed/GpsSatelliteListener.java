package unnamed;

import android.location.GnssStatus;

public interface GpsSatelliteListener {
    public static final int MAX_SATELLITES = 15;
    /**
     * Called to get current satellite data
     * @return the total number of satellites whose information was retrieved
     */
    int getSatelliteData(int[] prns, float[] snrs, float[] elevs, float [] azim, int start, int size, int[] flags);


    /**
     * Callback that is invoked when the status of a GPS satellite changes
     * @param status the satellites in view, as {@link GnssStatus}
     */
    void onSatellitesUpdated(final GnssStatus status);
}
