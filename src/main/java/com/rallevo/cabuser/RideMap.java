package com.rallevo.cabuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.rallevo.cabuser.common.SessionManager;

/**
 * The route of the ride that Rides stored. Google Maps is a renderer that can't be had here, so
 * the route shows as text: its start and its end.
 */
public class RideMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ride_map);
        SessionManager session = new SessionManager(this);
        TextView start = (TextView) findViewById(R.id.start);
        TextView end = (TextView) findViewById(R.id.end);
        start.setText("Start: " + session.getStrVal("start_lat") + ", " + session.getStrVal("start_lon"));
        end.setText("End: " + session.getStrVal("end_lat") + ", " + session.getStrVal("end_lon"));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Rides.class);
        startActivity(intent);
        finish();
    }
}
