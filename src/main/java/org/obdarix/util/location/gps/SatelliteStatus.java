/*
 * Activity that shows the sky plot and the signal bar views and feeds both from GNSS status
 * updates. A GpsListener instance is registered for satellite status and GPS location updates.
 * Each status callback goes to onSatellitesUpdated, which copies up to 15 satellites into shared
 * arrays under the activity's lock and asks both views to redraw. The views get this activity as
 * their data provider in onCreate and read the arrays back through getSatelliteData under the same
 * lock, so a copy is never taken mid-update. Listeners are removed in onPause and registered again
 * in onResume; location fixes and provider changes are only logged.
 */
package org.obdarix.util.location.gps;

import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zaldaro.R;

import unnamed.GpsSatelliteListener;
import unnamed.WakeLockHolder;

/**
 * SatelliteStatus displays the GPS satellite status graphically including
 * azimuth and elevation for each satellite in view as well as their SNR.
 */
public class SatelliteStatus extends Activity implements GpsSatelliteListener {

    static public final String TAG = "SatelliteStatusActivity";

    int satelliteCount = 0;
    /**
     * Parallel arrays indexed by position in the latest update, not by satellite identifier, each
     * holding at most 15 entries.
     */
    int[] prns = new int[15];
    float[] snrs = new float[15];
    float[] elevations = new float[15];
    float[] azimuths = new float[15];
    int reserved = 0;
    int unused = 0;    
    /**
     * Bit i is set when entry i was used in the fix; with entries 0 and 2 used, the mask is 0b101,
     * that is 5. The 15-entry cap keeps every bit inside the int.
     */
    int usedFlags = 0;
    WakeLockHolder eventTracker = new WakeLockHolder();

    
    private SatelliteSkyView skyView = null;
    private SatelliteSignalView signalView = null;
    private LocationManager locationManager = null;
    private GnssStatus.Callback gpsStatusListener = null;
    private LocationListener locationListener = null;
    
    @Override
    public void onSatellitesUpdated(GnssStatus status) {
        synchronized (this) {
            // Count and mask are reset first, so an update with fewer satellites fully replaces
            // the previous one instead of leaving stale entries counted.
            satelliteCount = 0;
            usedFlags = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                prns[satelliteCount] = status.getSvid(i);
                // The carrier-to-noise density in dB-Hz is stored as the SNR value that both views
                // plot.
                snrs[satelliteCount] = status.getCn0DbHz(i);
                elevations[satelliteCount] = status.getElevationDegrees(i);
                azimuths[satelliteCount] = status.getAzimuthDegrees(i);
                usedFlags |= (status.usedInFix(i) ? (1 << satelliteCount) : 0);
                satelliteCount++;
                // Stops at 15 so the fixed arrays are not overrun; satellites reported after the
                // first 15 are dropped.
                if (15 <= satelliteCount)
                    break;
            }
        }
        // postInvalidate may be called off the UI thread; it only schedules onDraw, which then
        // reads the data through getSatelliteData.
        skyView.postInvalidate();
        signalView.postInvalidate();
    }
    
    /**
     * Copies the first satelliteCount entries into each non-null caller array, so callers pass
     * null for data they don't plot; each supplied array must hold at least satelliteCount
     * entries, up to 15, or arraycopy throws. The reserved and unused arguments are ignored.
     */
    @Override
	public int getSatelliteData(int[] prns, float[] snrs, float[] elevations,
			float[] azimuths, int reserved, int unused, int[] usedFlags) {
        synchronized (this) {
            if (prns != null) {
            	System.arraycopy(this.prns, 0, prns, 0, satelliteCount);
            }

            if (snrs != null) {
            	System.arraycopy(this.snrs, 0, snrs, 0, satelliteCount);
            }

            if (azimuths != null) {
            	System.arraycopy(this.azimuths, 0, azimuths, 0, satelliteCount);
            }

            if (elevations != null) {
            	System.arraycopy(this.elevations, 0, elevations, 0, satelliteCount);

            }
            if (null != usedFlags) {
                usedFlags[0] = this.usedFlags;
            }
            // return all available satellites
            return satelliteCount;
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.acquireWakeLock(this, 1, "SatelliteStatus");
        eventTracker.acquire();
        setContentView(R.layout.satellitestatus);
       
        skyView = (SatelliteSkyView) findViewById(R.id.skyview);
        // Both views get this activity as their provider, so their draws read the arrays filled by
        // onSatellitesUpdated.
        skyView.setDataProvider(this);
        signalView = (SatelliteSignalView) findViewById(R.id.signalview);
        signalView.setDataProvider(this);
               
        try  {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            gpsStatusListener = new GpsListener();
            // A single GpsListener object serves as both the status listener and the location
            // listener. It is set before the calls that can throw, so onPause and onResume never
            // pass null.
            locationListener = (LocationListener)gpsStatusListener;
	    locationManager.registerGnssStatusCallback(gpsStatusListener);
        
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (SecurityException e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Exception: " + e.getMessage());
	}
    }

    @Override 
    protected void onDestroy() {
        eventTracker.release();
        super.onDestroy();
    }

    @Override 
    public void onPause() {
        locationManager.removeUpdates(locationListener);
	locationManager.unregisterGnssStatusCallback(gpsStatusListener);
        super.onPause();
    }

    @Override 
    protected void onResume() {
        super.onResume();
        try {
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    locationManager.registerGnssStatusCallback(gpsStatusListener);
        } catch (SecurityException e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }
    
    class GpsListener extends GnssStatus.Callback implements LocationListener {

        private GpsListener() {}

        @Override
        public void onFirstFix(int ttff) {
            Log.e("GpsListener", "GPS_EVENT_FIRST_FIX");
        }

        @Override
        public void onStarted() {
            Log.e("GpsListener", "GPS_EVENT_STARTED");
        }

        @Override
        public void onStopped() {
            Log.e("GpsListener", "GPS_EVENT_STOPPED");
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            Log.e("GpsListener", "GPS_EVENT_SATELLITE_STATUS");
            // Forwards each satellite status callback to the activity, which stores the data and
            // triggers the redraws.
            onSatellitesUpdated(status);
        }

        /* (non-Javadoc)
         * @see android.location.LocationListener#onLocationChanged()
         */
        @Override
        public void onLocationChanged(Location location) {
            // Location fixes are only logged; the views plot satellite status, not position.
            Log.e("GpsListener", "onLocationChanged acc: " + location.getAccuracy() + ", lon: " + location.getLongitude() + ", lat: "
                    + location.getLatitude() + ", alt: " + location.getAltitude());
        }

        /* (non-Javadoc)
         * @see android.location.LocationListener#onProviderDisabled()
         */
        @Override
        public void onProviderDisabled(String arg0) {
            Log.e("GpsListener", "onProviderDisabled");
        }

        /* (non-Javadoc)
         * @see android.location.LocationListener#onProviderEnabled()
         */
        @Override
        public void onProviderEnabled(String arg0) {
            Log.e("GpsListener", "onProviderEnabled");
        }

        /* (non-Javadoc)
         * @see android.location.LocationListener#onStatusChanged()
         */
        @Override
        public void onStatusChanged(String s, int status, Bundle extras) {
            Log.e("GpsListener", "onStatusChanged");
        }
    }
}
