/*
 * Shows a full-screen splash, clears a set of stored session values, and after a fixed delay opens
 * MainActivity or Login depending on SessionManager.isLoggedIn. The delayed task is posted to a
 * Handler held in a field so that onDestroy can cancel it.
 */
package com.rallevo.cabuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.rallevo.cabuser.common.SessionManager;

public class Splash extends Activity {
    // Duration of wait
    private static int SPLASH_TIME_OUT = 3000;
    SessionManager session;
    /**
     * Kept as a field so the same instance that posts the delayed task can remove it in onDestroy.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // session class instance
        session = new SessionManager(this);

        // Clears saved selections such as date, time, cab type and the pck and drp location and
        // coordinate keys, so each launch starts without them.
        session.removeVal("sel_date");
        session.removeVal("sel_time");
        session.removeVal("available");
        session.removeVal("type");
        session.removeVal("cabtype");
        session.removeVal("cabtypess");
        session.removeVal("wait");
        session.removeVal("ride");
        session.removeVal("tabpos");
        session.removeVal("drp");
        session.removeVal("drp_locations");
        session.removeVal("drp_latitude");
        session.removeVal("drp_longitude");
        session.removeVal("pick");
        session.removeVal("pck_locations");
        session.removeVal("pck_latitude");
        session.removeVal("pck_longitude");

        // After SPLASH_TIME_OUT (3000 ms) a logged-in user goes to MainActivity and anyone else to
        // Login; both paths finish Splash so back does not return to it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                if (session.isLoggedIn())
                {
                    Log.d("page", "if");
                    // Starting MainActivity
                    Intent i = new Intent(Splash.this, MainActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();
                } else
                {
                    Intent i = new Intent(Splash.this, Login.class);
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // A rider who left before the delay ended is not sent on to the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
