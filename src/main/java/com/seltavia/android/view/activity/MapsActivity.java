package com.seltavia.android.view.activity;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.app.AppState;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.network.api.area.AreaApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plots an enclosure: lists the areas near the current location and submits a new one around it.
 * There is no map: Google Maps needs Play services.
 */
public class MapsActivity extends AppCompatActivity {

    // half the side of a new enclosure, in degrees (about 100 m)
    private static final double ENCLOSURE_HALF_SIDE = 0.001;

    AreaApi areaApi;
    ArrayAdapter<String> areaNames;
    EditText areaNameText;
    TextView emptyText;
    View rootView;
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        areaApi = new AreaApi(this);
        rootView = findViewById(R.id.maps_layout);
        areaNameText = (EditText) findViewById(R.id.et_area_name);
        emptyText = (TextView) findViewById(R.id.tv_areas_empty);
        areaNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_view_areas)).setAdapter(areaNames);

        location = AppState.getLastLocation();
        loadAreas();
    }

    private void loadAreas() {
        areaApi.fetchAreas(location, new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                areaNames.clear();
                // the nodes as a JSONArray, or an empty list when the server found none
                if (result instanceof JSONArray) {
                    areaNames.addAll(areaApi.parseAreaNames((JSONArray) result));
                }
                emptyText.setText(areaNames.getCount() == 0 ? "There are no areas near you yet." : "");
            }
        });
    }

    public void submitEnclosure(View view) {
        String areaName = areaNameText.getText().toString().trim();
        if (areaName.length() == 0) {
            Snackbar.make(rootView, "Please enter a name for the enclosure.", Snackbar.LENGTH_LONG).show();
            return;
        }
        if (location == null) {
            Snackbar.make(rootView, "Please check whether your location services are enabled.", Snackbar.LENGTH_LONG).show();
            return;
        }
        try {
            areaApi.submitGeo(buildEnclosure(areaName), new UserCallback() {
                @Override
                public void onResult(String key, Object result) {
                    if (result != null && ((JSONObject) result).optBoolean("success")) {
                        areaNameText.setText("");
                        Snackbar.make(rootView, "The enclosure was submitted.", Snackbar.LENGTH_LONG).show();
                        loadAreas();
                    } else {
                        Snackbar.make(rootView, "Could not submit the enclosure. Please try again.", Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // A GeoJSON Feature: the named square polygon around the current location
    private JSONObject buildEnclosure(String areaName) throws JSONException {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double d = ENCLOSURE_HALF_SIDE;
        double[][] corners = {{lon - d, lat - d}, {lon + d, lat - d}, {lon + d, lat + d}, {lon - d, lat + d}, {lon - d, lat - d}};

        JSONArray ring = new JSONArray();
        for (double[] corner : corners) {
            ring.put(new JSONArray().put(corner[0]).put(corner[1]));
        }
        JSONObject geometry = new JSONObject();
        geometry.put("type", "Polygon");
        geometry.put("coordinates", new JSONArray().put(ring));

        JSONObject properties = new JSONObject();
        properties.put("area_name", areaName);

        JSONObject feature = new JSONObject();
        feature.put("type", "Feature");
        feature.put("properties", properties);
        feature.put("geometry", geometry);
        return feature;
    }
}
