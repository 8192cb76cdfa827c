package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationService {
    private static final int TWO_MINUTES_MS = 2 * 60 * 1000;
    public interface LocationCallback {
        void onLocationUpdate(boolean currentValue, Location location);
    }


    final LocationManager locationManager;
    final LocationListener locationListener;

    Location lastLocation = null;
    boolean listening = true;


    public LocationService(Context context, final LocationCallback callback) {
        locationListener = new LocationListener() {
            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                if (LocationProvider.AVAILABLE != status) {
                    if (null != callback) {
                        callback.onLocationUpdate(false, null);
                    }
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                if (isBetterLocation(location, lastLocation)) {
                    lastLocation = location;
                }
                if (null != callback) {
                    callback.onLocationUpdate(true, lastLocation);
                }
            }
        };

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        return lastLocation;
    }

    public void startUpdates() {
        synchronized (this) {
            if (locationManager != null) {
                if (locationListener != null) {
                    if (listening) {
                        listening = false;
                        try {
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 30000, 10,
                                    locationListener);
                        } catch (Exception ex) {
                            Log.e("LocationService.start", ex.getMessage());
                        }
                        try {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 30000, 10,
                                    locationListener);
                        } catch (Exception ex) {
                            Log.e("LocationService.start(2)", ex.getMessage());
                        }
                    }
                }

            }
        }
    }

    public void stopUpdates() {
        synchronized (this) {
            if (locationManager != null) {
                if (locationListener != null) {
                    if (!listening) {
                        listening = true;
                        locationManager.removeUpdates(locationListener);
                    }
                }
            }
        }
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix.
     *
     * @param location            The new Location that you want to
     *                            evaluate
     * @param currentBestLocation The current Location fix,
     *                            to which you want to compare the new one
     */
    protected boolean isBetterLocation(final Location location,
                                       final Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime()
                - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
        final boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location,
        // use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older,
            // it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int) (location.getAccuracy()
                - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(
                location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(final String provider1,
                                   final String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
