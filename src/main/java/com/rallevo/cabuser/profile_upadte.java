/*
 * Shows the stored name, email and mobile and starts a change of mobile. The new number is checked
 * for emptiness and length, then posted with the stored username when the device is online; a
 * background task sends it and the main thread parses the JSON reply. On success the new number,
 * the reply's code and alert, and optstat mobile go into the session, and Otp replaces this
 * screen. Any other result shows the reply's error.
 */
package com.rallevo.cabuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rider's profile: name, email and mobile, and a change of mobile that Otp completes.
 */
public class profile_upadte extends AppCompatActivity {

    EditText newmobile;
    Button change;
    private ProgressDialog progDialog;
    public AlertDialog.Builder popAlert;
    /**
     * Lets the click listener and the inner task refer to the activity itself.
     */
    final Context con = this;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_upadte);
        // Registration stores the name, email and mobile keys; the three fields show what the
        // session holds when the screen opens.
        session = new SessionManager(con);
        ((TextView) findViewById(R.id.name)).setText(session.getStrVal("name"));
        ((TextView) findViewById(R.id.email)).setText(session.getStrVal("email"));
        ((TextView) findViewById(R.id.mobile)).setText(session.getStrVal("mobile"));
        newmobile = (EditText) findViewById(R.id.newmobile);
        change = (Button) findViewById(R.id.change);
        // Shared builder; each branch below sets its own title before create(), so no earlier
        // title carries over.
        popAlert = new AlertDialog.Builder(con);
        popAlert.setCancelable(true)
                .setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure: empty, then not exactly 10 characters, then
                // offline.
                if (newmobile.getText().toString().length() == 0) {
                    popAlert.setTitle("Warning");
                    popAlert.setMessage("Mobile no cannot be empty.");
                    popAlert.create().show();
                } else if (newmobile.getText().toString().length() != 10) {
                    popAlert.setTitle("Warning");
                    popAlert.setMessage("Mobile no should be 10 digits.");
                    popAlert.create().show();
                } else if (session.haveNetworkConnection()) {
                    // Cancelling the progress dialog does not stop the request; onPostExecute
                    // still dismisses it.
                    progDialog = ProgressDialog.show(con, "Requesting Our Server", "Sending code to your new mobile no...", true);
                    progDialog.setCancelable(true);
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("changemobile", "true");
                    params.put("mobile", newmobile.getText().toString());
                    // The stored username goes with the new number; the current mobile is not
                    // sent.
                    params.put("username", session.getStrVal("username"));
                    new webService().execute(params);
                } else {
                    popAlert.setTitle("Connectivity Issues");
                    popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                    popAlert.create().show();
                }
            }
        });
    }

    /**
     * Back returns to a new MainActivity, since MainActivity finished itself when it opened this
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(con, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Webservice for the change of mobile
     */
    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... maps) {
            // Used as the reply when the request throws, so the failure branch shows the
            // connection message.
            String response = "{\"result\":\"failed\",\"error\":\"Please make sure that you are connected to an Active Internet connection!\"}";
            try {
                response = HttpRequest.post(SessionManager.apiUrl()).form(maps[0]).body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("webService", "HTTP Request Result received");
            progDialog.dismiss();
            try {
                JSONObject result = new JSONObject(s);
                if (result.getString("result").trim().equals("success")) {
                    // The new number comes from the field, not the reply, and the mobile key keeps
                    // the current number.
                    session.storeVal("newmobile", newmobile.getText().toString());
                    session.storeVal("otp", result.getString("otac"));
                    session.storeVal("alert", result.getString("alert"));
                    // mobile here, reg from Registration: the same key goes with either path into
                    // Otp.
                    session.storeVal("optstat", "mobile");
                    Intent i = new Intent(con, Otp.class);
                    startActivity(i);
                    finish();
                } else {
                    popAlert.setTitle("Oops! Errors Found");
                    popAlert.setMessage(result.getString("error"));
                    popAlert.create().show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or lacks a needed key, stops here with no message,
                // after the progress dialog is gone.
                e.printStackTrace();
            }
        }
    }
}
