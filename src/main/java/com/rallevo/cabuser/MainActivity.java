/*
 * Shows the logged-in rider's name and the stored pick-up and drop places, and sends each tap on
 * to the next screen. onCreate stops early when the session is not logged in. Otherwise onResume
 * reads both places from the session each time the screen comes back to the front, so a place
 * chosen elsewhere shows up without a new activity. Apart from the two place fields, each tap
 * opens another screen and finishes this one.
 */
package com.rallevo.cabuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rallevo.cabuser.common.SessionManager;

/**
 * The rider's home: name, pick-up and drop places, and the way to rides, metro, profile and
 * logout.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    SessionManager session;
    TextView pick, drp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        session = new SessionManager(this);
        session.checkLogin();
        // After finish() inside onCreate the system does not run onResume, so the views left unset
        // here are never read.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(session.getUserDetails().get(SessionManager.USER_FULL_NAME));
        pick = (TextView) findViewById(R.id.pick);
        drp = (TextView) findViewById(R.id.drp);
        pick.setOnClickListener(this);
        drp.setOnClickListener(this);
        findViewById(R.id.rides).setOnClickListener(this);
        findViewById(R.id.metro).setOnClickListener(this);
        findViewById(R.id.profile).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hasVal checks keep the layout's own text until a place has been stored under that
        // key.
        if (session.hasVal("pick")) {
            pick.setText(session.getStrVal("pick"));
        }
        if (session.hasVal("drp")) {
            drp.setText(session.getStrVal("drp"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == pick || v == drp) {
            // LocationSearch stores the chosen place under the keys of this type.
            session.storeVal("type", v == pick ? "pick" : "drp");
            startActivity(new Intent(this, LocationSearch.class));
            return;
        }
        if (v.getId() == R.id.rides) {
            startActivity(new Intent(this, Rides.class));
        } else if (v.getId() == R.id.metro) {
            startActivity(new Intent(this, Metro.class));
        } else if (v.getId() == R.id.profile) {
            startActivity(new Intent(this, profile_upadte.class));
        } else {
            session.logoutUser();
            startActivity(new Intent(this, Login.class));
        }
        // Those screens come back to a new MainActivity.
        finish();
    }
}
