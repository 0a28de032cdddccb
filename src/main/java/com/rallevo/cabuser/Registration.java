/*
 * Collects a new rider's name, email, mobile and password, checks them in order, and posts them to
 * the API as a form when the device is online. A background task sends the request and hands the
 * reply to the main thread, which parses it as JSON. On success the typed name and email and the
 * reply's mobile, username, code and alert go into the session, and Otp opens in place of this
 * screen. Any other result shows the reply's error in the shared alert.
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

import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends AppCompatActivity {

    EditText name, email, mobile, password;
    Button register;
    private ProgressDialog progDialog;
    public AlertDialog.Builder popAlert;
    /**
     * Held as a field so the click listener and the inner task, where this means another object,
     * can reach the activity.
     */
    final Context con = this;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        session = new SessionManager(con);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        mobile = (EditText) findViewById(R.id.mobile);
        password = (EditText) findViewById(R.id.password);
        register = (Button) findViewById(R.id.register);
        // One builder serves every message: each create() makes a new dialog from the title and
        // message set just before it.
        popAlert = new AlertDialog.Builder(con);
        popAlert.setCancelable(true)
                .setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on each click because the offline branch changes the title, which the
                // builder would otherwise keep for later warnings.
                popAlert.setTitle("Warning");
                // The checks run in order and only the first failure is shown; an empty name
                // together with a 9-character mobile reports only the name.
                if (name.getText().toString().length() == 0) {
                    popAlert.setMessage("Name cannot be empty.");
                    popAlert.create().show();
                } else if (email.getText().toString().length() == 0) {
                    popAlert.setMessage("Email cannot be empty.");
                    popAlert.create().show();
                } else if (mobile.getText().toString().length() == 0) {
                    popAlert.setMessage("Mobile no cannot be empty.");
                    popAlert.create().show();
                } else if (mobile.getText().toString().length() != 10) {
                    popAlert.setMessage("Mobile no should be 10 digits.");
                    popAlert.create().show();
                } else if (password.getText().toString().length() == 0) {
                    popAlert.setMessage("Password cannot be empty.");
                    popAlert.create().show();
                } else if (session.haveNetworkConnection()) {
                    progDialog = ProgressDialog.show(con, "Requesting Our Server", "Creating your Account...", true);
                    // The user can dismiss the progress dialog; the request keeps running and
                    // onPostExecute still calls dismiss on it.
                    progDialog.setCancelable(true);
                    // The form carries registration=true ahead of the four typed fields;
                    // LinkedHashMap keeps them in the order they are put.
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("registration", "true");
                    params.put("name", name.getText().toString());
                    params.put("email", email.getText().toString());
                    params.put("mobile", mobile.getText().toString());
                    params.put("password", password.getText().toString());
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
     * Back opens Login as a new screen and closes this one, rather than returning to whatever was
     * below.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(con, Login.class);
        startActivity(i);
        finish();
    }

    /**
     * Webservice for registration
     */
    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... maps) {
            // Returned as it is when the request throws, so onPostExecute shows the connection
            // message through its usual failure branch.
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
                // trim() lets a result with surrounding spaces, such as "success ", still count as
                // success.
                if (result.getString("result").trim().equals("success")) {
                    session.storeVal("name", name.getText().toString());
                    session.storeVal("email", email.getText().toString());
                    // Mobile and username come from the reply, not the form. A missing key throws
                    // JSONException, caught below, so nothing after it is stored and neither Otp
                    // nor an alert follows.
                    session.storeVal("mobile", result.getString("mobile"));
                    session.storeVal("username", result.getString("username"));
                    session.storeVal("otp", result.getString("otac"));
                    session.storeVal("alert", result.getString("alert"));
                    // optstat is reg here; profile_upadte sets the same key to mobile before
                    // opening the same Otp screen.
                    session.storeVal("optstat", "reg");
                    Intent i = new Intent(con, Otp.class);
                    startActivity(i);
                    finish();
                } else {
                    popAlert.setTitle("Oops! Errors Found");
                    popAlert.setMessage(result.getString("error"));
                    popAlert.create().show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or lacks result or error, ends here with the progress
                // dialog already gone and no message shown.
                e.printStackTrace();
            }
        }
    }
}
