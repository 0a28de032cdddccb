/*
 * Lets the user choose a pickup or drop location and records the choice in SessionManager. The
 * session value "type" decides the key set: "pick" writes the pck_ keys and "pick", and "drp"
 * writes the drp_ keys and "drp". onCreate clears several filter keys and shows up to three
 * entries from the JSON history in "recent_locations", newest first. It also wires a places
 * autocomplete fragment whose choice is stored and appended to that history. Choosing a history
 * row or an autocomplete place closes the screen.
 */
package com.rallevo.cabuser;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.rallevo.cabuser.common.GPSTracker;
import com.rallevo.cabuser.common.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener because enableAutoManage below registers this
 * activity for it.
 */
public class LocationSearch extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used here only to log the current coordinates.
     */
    private GPSTracker gps;
    /**
     * enableAutoManage ties the client's connection to this activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    private SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_location_search);
        session =new SessionManager(LocationSearch.this);
        gps = new GPSTracker(LocationSearch.this);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, this)
                .build();
        // These keys are removed every time the screen is created, before anything else is read
        // from the session.
        session.removeVal("sortby");
        session.removeVal("locations_filter");
        session.removeVal("cuisines");
        session.removeVal("features");
        session.removeVal("ordervalue");
        session.removeVal("costfortwo");
        session.removeVal("term");

        // The history array is appended to at its end, so its last element is the newest. The
        // three rows read from the end: with 5 entries, rows 1, 2 and 3 show indexes 4, 3 and 2.
        if(session.hasVal("recent_locations"))
        {
            try {
                JSONArray recent_locations = new JSONArray(session.getStrVal("recent_locations"));
                if(recent_locations.length()>0)
                {
                    // Row 1 is revealed only when at least one entry exists, and the rows start
                    // hidden from the layout's point of view.
                    LinearLayout location_layout1 =(LinearLayout)findViewById(R.id.lst1);
                    TextView location1 =(TextView)findViewById(R.id.location1);
                    TextView address1 =(TextView)findViewById(R.id.address1);
                    // Newest entry.
                    final JSONObject location_1 = recent_locations.getJSONObject(recent_locations.length() - 1);
                    location1.setText(location_1.getString("location"));
                    address1.setText(location_1.getString("address"));
                    location_layout1.setVisibility(View.VISIBLE);
                    location_layout1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // Only row 1 also writes the generic "locations", "latitude" and
                                // "longitude" keys. These are set before the type check.
                                session.storeVal("locations",location_1.getString("location"));
                                session.storeVal("latitude",String.valueOf(location_1.getDouble("latitude")));
                                session.storeVal("longitude",String.valueOf(location_1.getDouble("longitude")));
                                // With a type other than "pick" or "drp", only the generic keys
                                // above are written, and the screen still closes.
                                if(session.getStrVal("type").equals("pick"))
                                {
                                    session.storeVal("pick", location_1.getString("location"));
                                    session.storeVal("pck_locations", location_1.getString("location"));
                                    session.storeVal("pck_latitude", String.valueOf(location_1.getDouble("latitude")));
                                    session.storeVal("pck_longitude", String.valueOf(location_1.getDouble("longitude")));
                                }
                                else if(session.getStrVal("type").equals("drp"))
                                {
                                    session.storeVal("drp", location_1.getString("location"));
                                    session.storeVal("drp_locations",location_1.getString("location"));
                                    session.storeVal("drp_latitude",String.valueOf(location_1.getDouble("latitude")));
                                    session.storeVal("drp_longitude",String.valueOf(location_1.getDouble("longitude")));
                                }
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Second newest entry. For this row and row 3, an unknown type writes nothing
                // before finishing.
                if(recent_locations.length()>1)
                {
                    LinearLayout location_layout2 =(LinearLayout)findViewById(R.id.lst2);
                    TextView location2 =(TextView)findViewById(R.id.location2);
                    TextView address2 =(TextView)findViewById(R.id.address2);
                    final JSONObject location_2 = recent_locations.getJSONObject(recent_locations.length() - 2);
                    location2.setText(location_2.getString("location"));
                    address2.setText(location_2.getString("address"));
                    location_layout2.setVisibility(View.VISIBLE);
                    location_layout2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if(session.getStrVal("type").equals("pick"))
                                {
                                    session.storeVal("pick", location_2.getString("location"));
                                    session.storeVal("pck_locations", location_2.getString("location"));
                                    session.storeVal("pck_latitude", String.valueOf(location_2.getDouble("latitude")));
                                    session.storeVal("pck_longitude", String.valueOf(location_2.getDouble("longitude")));
                                }
                                else if(session.getStrVal("type").equals("drp"))
                                {
                                    session.storeVal("drp", location_2.getString("location"));
                                    session.storeVal("drp_locations",location_2.getString("location"));
                                    session.storeVal("drp_latitude",String.valueOf(location_2.getDouble("latitude")));
                                    session.storeVal("drp_longitude",String.valueOf(location_2.getDouble("longitude")));
                                }
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Third newest. Entries older than this are never shown.
                if(recent_locations.length()>2)
                {
                    LinearLayout location_layout3 =(LinearLayout)findViewById(R.id.lst3);
                    TextView location3 =(TextView)findViewById(R.id.location3);
                    TextView address3 =(TextView)findViewById(R.id.address3);
                    final JSONObject location_3 = recent_locations.getJSONObject(recent_locations.length() - 3);
                    location3.setText(location_3.getString("location"));
                    address3.setText(location_3.getString("address"));
                    location_layout3.setVisibility(View.VISIBLE);
                    location_layout3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if(session.getStrVal("type").equals("pick"))
                                {
                                    session.storeVal("pick", location_3.getString("location"));
                                    session.storeVal("pck_locations", location_3.getString("location"));
                                    session.storeVal("pck_latitude", String.valueOf(location_3.getDouble("latitude")));
                                    session.storeVal("pck_longitude", String.valueOf(location_3.getDouble("longitude")));
                                }
                                else if(session.getStrVal("type").equals("drp"))
                                {
                                    session.storeVal("drp", location_3.getString("location"));
                                    session.storeVal("drp_locations",location_3.getString("location"));
                                    session.storeVal("drp_latitude",String.valueOf(location_3.getDouble("latitude")));
                                    session.storeVal("drp_longitude",String.valueOf(location_3.getDouble("longitude")));
                                }
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Looked up by id from the inflated layout with the platform fragment manager, not the
        // support one.
        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        autocompleteFragment.setHint("Enter Location");
        // getView() or the button lookup may return null. The catch then leaves the fragment's
        // default look and the listener is still attached.
        try {
            autocompleteFragment.getView().setBackgroundColor(getResources().getColor(R.color.white));
            ImageButton imgbutton = (ImageButton) autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_button);
            imgbutton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_new_address));
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i("", "Place: " + place.getName() + " - " + place.getLatLng().toString());
                LatLng gcords = place.getLatLng();
                if(session.getStrVal("type").equals("pick"))
                {
                    // Both pick and drp store the place's address text, not its name, as the
                    // display value.
                    session.storeVal("pick",place.getAddress().toString());
                    session.storeVal("pck_locations",place.getAddress().toString());
                    session.storeVal("pck_latitude",String.valueOf(gcords.latitude));
                    session.storeVal("pck_longitude",String.valueOf(gcords.longitude));
                }
                else if(session.getStrVal("type").equals("drp"))
                {
                    session.storeVal("drp",place.getAddress().toString());
                    session.storeVal("drp_locations",place.getAddress().toString());
                    session.storeVal("drp_latitude",String.valueOf(gcords.latitude));
                    session.storeVal("drp_longitude",String.valueOf(gcords.longitude));
                }

                // When history exists, both "location" and "address" of the new entry take the
                // place's address.
                if (session.hasVal("recent_locations")) {
                    try {
                        JSONArray recent_locations = new JSONArray(session.getStrVal("recent_locations"));
                        JSONObject current_location = new JSONObject();
                        current_location.put("location", place.getAddress().toString());
                        current_location.put("latitude", gcords.latitude);
                        current_location.put("longitude", gcords.longitude);
                        current_location.put("address", place.getAddress().toString());
                        // Putting at index length() appends, keeping the newest-last order that
                        // the rows above rely on.
                        recent_locations.put(recent_locations.length(), current_location);
                        session.storeVal("recent_locations", recent_locations.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A new history starts with one entry whose "location" is the place's name and
                    // whose "address" is its address.
                    try {
                        JSONArray recent_locations = new JSONArray();
                        JSONObject current_location = new JSONObject();
                        current_location.put("location", place.getName().toString());
                        current_location.put("latitude", gcords.latitude);
                        current_location.put("longitude", gcords.longitude);
                        current_location.put("address", place.getAddress().toString());
                        recent_locations.put(0, current_location);
                        session.storeVal("recent_locations", recent_locations.toString());
                        session.storeVal("recent_locations", recent_locations.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even if a history write failed, since both catches only print.
                finish();
            }

            @Override
            public void onError(Status status) {
                Log.i("Location", "An error occurred: " + status);
            }
        });

        final TextView view = (TextView)findViewById(R.id.gpson);
        LinearLayout layout = (LinearLayout)findViewById(R.id.lst4);
        // Logs whatever coordinates the tracker holds at creation time.
        Log.d("coodrnates",String.valueOf(gps.getLongitude())+"===="+String.valueOf(gps.getLatitude()));
        final LinearLayout saved_address = (LinearLayout)findViewById(R.id.saved_address);
        // The saved-address row is hidden, and its click handler has an empty body.
        saved_address.setVisibility(View.GONE);
        saved_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Connection failures of the auto-managed client are received here and not acted on.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
