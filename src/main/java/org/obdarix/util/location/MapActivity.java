/*
 * Shows a map fragment with a spinner for switching the map type. It can also place one marker
 * described by intent extras and open that marker's info window. The map is fetched lazily by
 * setUpMapIfNeeded, which runs in both onCreate and onResume. The marker is added in onResume only
 * once the map exists, and markerAdded keeps it to one per activity instance. Spinner choices
 * reach setMapLayer through onItemSelected, which matches the chosen label against string
 * resources.
 */
package org.obdarix.util.location;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaldaro.R;

public class MapActivity
        extends FragmentActivity
        implements AdapterView.OnItemSelectedListener {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_ZOOM = "zoom";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    private GoogleMap map; // null until the map is available
    private boolean markerAdded; // true once the intent marker has been placed on the map
    /**
     * Defers showInfoWindow to a later pass of the main message queue, after onResume has
     * returned.
     */
    Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mapview);

        Spinner mapTypeSpinner = (Spinner) findViewById(R.id.layers_spinner);
        ArrayAdapter<CharSequence> mapTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.layers_array, android.R.layout.simple_spinner_item);
        mapTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(mapTypeAdapter);
        mapTypeSpinner.setOnItemSelectedListener(this);

        // The map may still be null here; onResume retries before it places the marker.
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Title, latitude and longitude extras are all required; subtitle and zoom are optional.
        if (map != null && !markerAdded && getIntent().hasExtra(EXTRA_TITLE) && getIntent().hasExtra(EXTRA_LATITUDE)
                && getIntent().hasExtra(EXTRA_LONGITUDE)) {
            // The default of 0 is used only when an extra exists but does not hold a double.
            final LatLng coordinates = new LatLng(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0)
                    , getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));
            final Marker marker = map.addMarker(new MarkerOptions().draggable(false).visible(true)
                    .snippet(getIntent().getStringExtra(EXTRA_SUBTITLE)).position(coordinates)
                    .title(getIntent().getStringExtra(EXTRA_TITLE)));
            // Stops later resumes of the same instance from adding a duplicate marker.
            markerAdded = true;

            // Zoom falls back to 11 when EXTRA_ZOOM is absent; the camera is centered on the
            // marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, getIntent().getIntExtra(EXTRA_ZOOM,
                    11)));
            h.post(new Runnable() {
                @Override
                public void run() {
                    marker.showInfoWindow();
                }
            });
        }
    }

    /**
     * Obtains the map from the map fragment if it has not already been obtained.
     * Called from {@link #onCreate(Bundle)} and {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (map == null) {
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            // getMap can return null while the map is unavailable, in which case map stays null
            // and the next call retries.
            map = mapFragment.getMap();
        }
    }

    /**
     * Checks if the map is ready, showing a toast if it is not.
     * This should be called prior to calling any methods on GoogleMap.
     */
    private boolean isMapReady() {
        // Guards every GoogleMap call made from setMapLayer; the toast tells the user why nothing
        // changed.
        if (map == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The cast relies on the layers_array items being Strings.
        setMapLayer((String) parent.getItemAtPosition(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nop
    }

    private void setMapLayer(String layer) {
        if (isMapReady()) {
            // Matching uses the localized resource strings, so each layers_array entry must equal
            // one of them exactly; for example, a label equal to getString(R.string.hybrid)
            // selects MAP_TYPE_HYBRID.
            if (layer.equals(getString(R.string.normal))) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (layer.equals(getString(R.string.hybrid))) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (layer.equals(getString(R.string.satellite))) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (layer.equals(getString(R.string.terrain))) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                // An unmatched label is only logged, and the current map type stays as it was.
                Log.i("LDA", "Error setting layer with name " + layer);
            }
        }
    }
}
