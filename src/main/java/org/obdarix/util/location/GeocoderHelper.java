package org.obdarix.util.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CommonUtils;
import unnamed.RestClient;

/**
 * Gets a human readable address and (in a callback) uses it to call {@link #onAddressResolved(String)}.
 */
public abstract class GeocoderHelper
        extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final Location location;

    public GeocoderHelper(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    /**
     * Called before the address is resolved
     */
    protected void onPreExecute() {
        // Override
    }

    /**
     * Called after the address is resolved
     */
    @Override
    protected void onPostExecute(String address) {
        // Runs on the UI thread; a null result falls back to formatted coordinates.
        deliverResult(address);
    }

    /**
     * Resolves the address on a background thread.
     */
    @Override
    protected String doInBackground(Void... blahs) {
        // Try using android.location.Geocoder
        String address = null;

        // Asks the platform geocoder first for a single result. Any exception it throws is
        // swallowed, so a failure is treated like an empty answer.
        if (Geocoder.isPresent()) {
            try {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addresses;

                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                // Takes only the locality of the first address. An empty list or a missing
                // locality gives null.
                address = addresses.size() > 0 ? addresses.get(0).getLocality() : null;
            } catch (Exception e) {
                // nop
            }
        }

        // If this failed, use Google Geocoding API via HTTP
        if (TextUtils.isEmpty(address)) {
            address = reverseGeocodeOnline(location);
        } else {
            CommonUtils.logChunked("Geocoder", address);
        }

        return address;
    }

    /**
     * Use fallback method of reverse geocoding using the Google Maps Geocoder API.
     */
    private String reverseGeocodeOnline(Location location) {
        // The language parameter takes the default locale's language code.
        String query = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
                + location.getLatitude() + "," + location.getLongitude() + "&sensor=false&language="
                + Locale.getDefault().getLanguage();
        String httpGetResult = null;

        try {
            httpGetResult = RestClient.get(context, query);

            // Any network or JSON failure lands in the catch below, and the method then returns
            // null.
            JSONObject jsonData = new JSONObject(httpGetResult);
            JSONArray results = (JSONArray) jsonData.get("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                if (obj.has("address_components")) {
                    JSONArray addrComps = obj.getJSONArray("address_components");
                    for (int j = 0; j < addrComps.length(); j++) {
                        JSONObject addrObj = addrComps.getJSONObject(j);
                        if (addrObj.has("types")) {
                            JSONArray typesArray = addrObj.getJSONArray("types");
                            String type = null;
                            // Within one component, a "sublocality" type always overwrites the
                            // name. A "locality" type sets it only if nothing is set yet.
                            for (int k = 0; k < typesArray.length(); k++) {
                                if ("locality".equals(typesArray.getString(k))
                                        && type == null) {
                                    if (addrObj.has("long_name")) {
                                        type = addrObj.getString("long_name");
                                    } else if (addrObj.has("short_name")) {
                                        type = addrObj.getString("short_name");
                                    }
                                }

                                if ("sublocality".equals(typesArray.getString(k))) {
                                    if (addrObj.has("long_name")) {
                                        type = addrObj.getString("long_name");
                                    } else if (addrObj.has("short_name")) {
                                        type = addrObj.getString("short_name");
                                    }
                                }
                            }

                            // Returns the name of the first component that has a non-empty one,
                            // scanning results in order.
                            if (!TextUtils.isEmpty(type)) {
                                return type;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Delivers the formatted result to {@link #onAddressResolved(String)}, eventually using the formatted
     * coordinates as a replacement.
     */
    protected void deliverResult(String address) {
        // A null address is replaced by the coordinates, so subclasses always receive a non-null
        // string.
        onAddressResolved(address == null ? formatCoordinates(location) : address);
    }

    /**
     * Returns formatted coordinates from a given location object
     *
     * @return The supplied location formatted as a human-readable string
     */
    private String formatCoordinates(Location location) {
        // Always uses the N and E suffixes; southern and western values carry a leading minus sign
        // instead.
        return formatDegrees(location.getLatitude()) + "N " + formatDegrees(location.getLongitude()) + "E";
    }

    /**
     * Formats a given angle (in degrees) as a human-readable string
     * <p>
     * TODO: this only renders to the nearest second!
     *
     * @param angle An angle as a double, in degrees
     * @return The supplied angle formatted as a human-readable string
     */
    private String formatDegrees(double angle) {
        // Worked example: -2.5 becomes "-", then 2 degrees, then 0.5*60 = 30 minutes, then 0
        // seconds. After the degrees the text reads "30'00\"".
        StringBuilder result = new StringBuilder();

        if (0 > angle) {
            // negative angles get a leading minus sign
            result.append('-');
            angle = -angle;
        }

        // get the degrees
        int degrees = (int) Math.floor(angle);
        result.append(degrees).append('\u00b0');
        // The fractional part carries over: 0.5 degrees becomes 30.0 minutes.
        angle = (angle - degrees) * 60;

        // get the minutes
        int minutes = (int) Math.floor(angle);
        // Minutes and seconds are zero-padded to two digits, so 5 shows as "05".
        result.append(String.format("%02d", minutes)).append('\'');
        angle = (angle - minutes) * 60;

        // get the seconds
        int seconds = (int) Math.floor(angle);
        result.append(String.format("%02d", seconds)).append('"');

        return result.toString();
    }

    /**
     * Subclasses should implement this to receive result of geocoding back
     *
     * @param address The human readable address for the supplied location
     */
    protected abstract void onAddressResolved(String address);
}
