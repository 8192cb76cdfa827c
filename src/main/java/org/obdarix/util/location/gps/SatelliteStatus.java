package org.obdarix.util.location.gps;

import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import unnamed.AppResources;
import unnamed.GpsSatelliteListener;
import unnamed.WakeLockHolder;

/**
 * SatelliteStatus displays the GPS satellite status graphically including
 * azimuth and elevation for each satellite in view as well as their SNR.
 */
public class SatelliteStatus extends Activity implements GpsSatelliteListener {

    /**
     * This activity is the data source for both views. GPS callbacks fill the arrays below while
     * holding the activity's lock, and the views copy them out in onDraw through getSatelliteData.
     */
    static public final String TAG = "SatelliteStatusActivity";

    /**
     * All arrays hold 15 entries, the same size as the views' arrays. Only the first
     * satelliteCount entries are meaningful.
     */
    int satelliteCount = 0;
    int[] prns = new int[15];
    float[] snrs = new float[15];
    float[] elevations = new float[15];
    float[] azimuths = new float[15];
    int reserved = 0;
    int unused = 0;    
    int usedFlags = 0;
    WakeLockHolder eventTracker = new WakeLockHolder();

    
    private SatelliteSkyView skyView = null;
    private SatelliteSignalView signalView = null;
    private LocationManager locationManager = null;
    private GpsStatus.Listener gpsStatusListener = null;
    private LocationListener locationListener = null;
    
    @Override
    public void onSatellitesUpdated(Iterable<GpsSatellite> iterable) {
        synchronized (this) {
            // The arrays are not cleared. Entries past the new count keep old values but are never
            // copied out, since getSatelliteData copies only satelliteCount entries.
            satelliteCount = 0;
            usedFlags = 0;
            for (GpsSatellite s : iterable) {
                prns[satelliteCount] = s.getPrn();
                snrs[satelliteCount] = s.getSnr();
                elevations[satelliteCount] = s.getElevation();
                azimuths[satelliteCount] = s.getAzimuth();
                // Bit n marks the n-th listed satellite as used in the fix.
                usedFlags |= (s.usedInFix() ? (1 << satelliteCount) : 0);
                satelliteCount++;
                // Stops at 15 because the fixed arrays have no room for more.
                if (15 <= satelliteCount)
                    break;
            }
        }
        // postInvalidate can be called from any thread. It requires both views to be set, which
        // onCreate does before any listener is registered.
        skyView.postInvalidate();
        signalView.postInvalidate();
    }
    
    @Override
	public int getSatelliteData(int[] prns, float[] snrs, float[] elevations,
			float[] azimuths, int reserved, int unused, int[] usedFlags) {
        // Each non-null array must hold at least satelliteCount entries (up to 15). Null arrays
        // are skipped, the mask is written to usedFlags[0], and reserved and unused are ignored.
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
        // eventTracker is acquired here and released only in onDestroy.
        eventTracker.acquireWakeLock(this, 1, "SatelliteStatus");
        eventTracker.acquire();
        setContentView(AppResources.Layout.satellitestatus);
       
        // The views are looked up before the listeners are registered, because onSatellitesUpdated
        // dereferences both of them.
        skyView = (SatelliteSkyView) findViewById(AppResources.Id.skyview);
        skyView.setDataProvider(this);
        signalView = (SatelliteSignalView) findViewById(AppResources.Id.signalview);
        signalView.setDataProvider(this);
               
        // If registration throws, the exception is only logged and the activity stays open without
        // satellite data.
        try  {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            gpsStatusListener = new GpsListener();
	    locationManager.addGpsStatusListener(gpsStatusListener);
        
            // A single GpsListener object serves as both the status listener and the location
            // listener.
            locationListener = (LocationListener)gpsStatusListener;
	    // A minimum time and distance of 0 request every update the provider delivers.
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
        // This pairs with the registration in onResume. Both listeners are removed while the
        // activity is paused.
        locationManager.removeUpdates(locationListener);
	locationManager.removeGpsStatusListener(gpsStatusListener);
        super.onPause();
    }

    @Override 
    protected void onResume() {
        super.onResume();
	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	locationManager.addGpsStatusListener(gpsStatusListener);
    }
    
    class GpsListener implements GpsStatus.Listener, LocationListener {

        private GpsStatus gpsStatus = null;

        private GpsListener() {}

        /* (non-Javadoc)
         * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int)
         */
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.e("GpsListener", "GPS_EVENT_STARTED");
                    onStarted();
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.e("GpsListener", "GPS_EVENT_STOPPED");
                    onStopped();
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.e("GpsListener", "GPS_EVENT_FIRST_FIX");
                    onFirstFix(locationManager.getGpsStatus(null).getTimeToFirstFix());
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Log.e("GpsListener", "GPS_EVENT_SATELLITE_STATUS");
                    refreshSatellites();
                    break;
            }
        }

        public void onFirstFix(int ttff) {
            refreshSatellites();
        }

        public void onStarted() {
            refreshSatellites();
        }

        public void onStopped() {
            refreshSatellites();
        }

        private void refreshSatellites() {
            synchronized (this) {
                // Passing the previous GpsStatus lets getGpsStatus refill it instead of allocating
                // a new one. It is null on the first call.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
            }
            
            Iterable<GpsSatellite> iSat = gpsStatus.getSatellites();
            onSatellitesUpdated(iSat);
        }

        /* (non-Javadoc)
         * @see android.location.LocationListener#onLocationChanged()
         */
        @Override
        public void onLocationChanged(Location location) {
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
