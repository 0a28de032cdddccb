/*
 * Lists the signed-in user's rides from the API and lets them ask for a driver or reject a ride.
 * onCreate builds a reject dialog and two alert builders, then posts a getlist request through
 * webService, whose onPostExecute fills the ListView through Rides_adapter or shows the fil view
 * when there is nothing to list. changestatus either posts a rideupdate with status "2" through
 * the same webService or opens the reject dialog. The dialog's submit button posts through
 * rejectWebService, whose alert sends the user back to MainActivity. Every request shares the
 * progress field and reads the username from SessionManager.
 */
package com.rallevo.cabuser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.cabuser.Adapters.Rides_adapter;
import com.rallevo.cabuser.Constructors.Noti;
import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rides extends AppCompatActivity {
    TextView fil;
    Context con;
    ListView clist;
    /**
     * Each request reassigns this to a new dialog, and whichever task finishes dismisses the one
     * held at that moment, so overlapping requests leave only the newest dialog referenced.
     */
    ProgressDialog progress;
    Rides_adapter adapter;
    /**
     * popAlert's button only closes the alert, while popAlertgo's button also opens MainActivity
     * and finishes this screen, so popAlertgo is used once a reject request has returned.
     */
    public AlertDialog.Builder popAlert,popAlertgo;
    private SessionManager session;
    /**
     * Built once in onCreate and reused for every reject; changestatus writes the ride id into
     * rideid, and the submit handler reads it back from there.
     */
    Dialog rejectcab;
    EditText edtreason;
    TextView rideid;
    Button submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rides);
        con = this;


        // The title feature is requested before setContentView because Android only accepts window
        // features before content is added.
        rejectcab = new Dialog(this, R.style.DialogTheme);
        rejectcab.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rejectcab.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rejectcab.setContentView(R.layout.rejectaterdialog);
        rejectcab.setCancelable(true);
        edtreason = (EditText)rejectcab.findViewById(R.id.edtreason);
        rideid = (TextView) rejectcab.findViewById(R.id.rideid);
        submit = (Button) rejectcab.findViewById(R.id.submit);
        // This handler uses session and popAlert, which are assigned further down in onCreate;
        // that works only because a click cannot arrive before onCreate has returned.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reason stops here with an error alert and sends no request.
                if(edtreason.getText().length() == 0) {
                    popAlert.setTitle("Error");
                    popAlert.setMessage("Reject reason cannot be empty..!!");
                    popAlert.setCancelable(true);
                    // Displaying alert message
                    popAlert.show();
                }
                else {
                    if (session.haveNetworkConnection()) {
                        progress = ProgressDialog.show(Rides.this, "Please wait",
                                "While we reject your ride....", true);
                        progress.setProgress(0);
                        progress.show();
                        Map<String, String> params = new LinkedHashMap<String, String>();
                        // Status "5" is the same code that changestatus uses to open this dialog;
                        // the id comes from the rideid view filled there.
                        params.put("rejectrideuser", "1");
                        params.put("status", "5");
                        params.put("reason", edtreason.getText().toString());
                        params.put("type", "0");
                        params.put("id", rideid.getText().toString());
                        params.put("username", session.getStrVal("username"));
                        // These two values are stored when the user submits, before the server
                        // replies, so they are set even if the reject later fails.
                        session.storeVal("ridestat","0");
                        session.storeVal("canclride", "1");
                        // The reply is handled by rejectWebService, not webService, so it ends in
                        // the popAlertgo alert.
                        new rejectWebService().execute(params);
                        Log.d("params", params.toString());
                    } else {
                        popAlert.setTitle("Connectivity Issues");
                        popAlert.setMessage("Please check your internet connection..!!");
                        popAlert.setCancelable(true);
                        // Displaying alert message
                        popAlert.show();
                    }
                }
            }
        });


        // session must exist before the network check just below; both click handlers also read it
        // later.
        session = new SessionManager(con);
        // Cleared on every open of this screen; mapview is the only place here that sets it back
        // to "1".
        session.storeVal("startRouting","0");
        fil = (TextView) findViewById(R.id.fil);
        clist = (ListView) findViewById(R.id.exer);
        progress = new ProgressDialog(this);
        popAlert = new AlertDialog.Builder(Rides.this);
        popAlert
                .setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        popAlertgo = new AlertDialog.Builder(Rides.this);
        popAlertgo
                .setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(Rides.this,MainActivity.class);
                                startActivity(intent); finish();
                            }
                        });

        // Initial load: the reply to getlist reaches webService.onPostExecute, which fills or
        // hides the list.
        if (session.haveNetworkConnection()) {
            progress = ProgressDialog.show(this, "Please wait",
                    "We are getting your rides....", true);
            progress.setProgress(0);
            progress.show();
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("getlist", "1");
            params.put("username", session.getStrVal("username"));
            new webService().execute(params);
            Log.d("params", params.toString());
        } else {
            popAlert.setTitle("Connectivity Issues");
            popAlert.setMessage("Please check your internet connection..!!");
            popAlert.setCancelable(true);
            // Displaying alert message
            popAlert.show();
        }
    }

    /**
     * Back always opens MainActivity and finishes this activity, rather than returning to whatever
     * screen was below it.
     */
    public void onBackPressed() {
        Intent intent = new Intent(con, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Trims and URI-encodes the number and uses ACTION_DIAL, so the dialer opens with the number
     * filled in but no call is placed.
     */
    public void callphone(String phoneno) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneno.trim())));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    /**
     * Only "2" and "5" do anything: "2" posts an update straight away, "5" first asks for a reason
     * through the reject dialog. Any other status is ignored.
     */
    public void changestatus(String id, final String status) {
        if(status.equals("2")) {
            if (session.haveNetworkConnection()) {
                progress = ProgressDialog.show(this, "Please wait",
                        "We are finding the nearest cab....", true);
                progress.setProgress(0);
                progress.show();
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("rideupdate", "1");
                params.put("status", status);
                params.put("reason", "");
                params.put("type", "0");
                params.put("id", id);

                // This request carries the rideupdate key, so its reply is handled by the
                // rideupdate branch of webService.onPostExecute.
                new webService().execute(params);
                Log.d("params", params.toString());
            } else {
                popAlert.setTitle("Connectivity Issues");
                popAlert.setMessage("Please check your internet connection..!!");
                popAlert.setCancelable(true);
                // Displaying alert message
                popAlert.show();
            }
        }
        else if(status.equals("5")){
            // The id is kept in the dialog's TextView so the submit handler can send it with the
            // reason.
            rideid.setText(id);
            rejectcab.show();
        }
    }

    /**
     * Saves the ride id and both coordinate pairs as strings in the session, sets startRouting to
     * "1", then opens RideMap and finishes this screen.
     */
    public void mapview(String start_lat, String start_lon, String end_lat, String end_lon, String rid) {
        session.storeVal("bookingrideid", rid);
        session.storeVal("start_lat", start_lat);
        session.storeVal("start_lon", start_lon);
        session.storeVal("end_lat", end_lat);
        session.storeVal("end_lon", end_lon);
        session.storeVal("startRouting","1");
        Intent intent = new Intent(con, RideMap.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.back) {
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent) ;
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Handles both the getlist and the rideupdate replies, telling them apart by which keys the
     * JSON contains.
     */
    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... params) {
            return postData(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before parsing, so the spinner closes even when the reply turns out not to
            // be JSON.
            progress.dismiss();
            Log.d("webService", "HTTP Request Result: " + response);

            try {

                JSONObject result = new JSONObject(response);

                // Proceed only if the server reported success
                if (result.getString("result").trim().equals("success")) {

                    // Without appoxdistance the reply holds no ride arrays, so the fil view is
                    // shown in its place.
                    if (!result.has("appoxdistance")) {
                        fil.setVisibility(View.VISIBLE);
                    }
                    else {
                        fil.setVisibility(View.GONE);
                    }

                    if(result.has("appoxdistance")) {
                        JSONArray appoxdistance = result.getJSONArray("appoxdistance");
                        JSONArray time = result.getJSONArray("timestamp");
                        JSONArray fromloc = result.getJSONArray("form_address");
                        JSONArray toloc = result.getJSONArray("to_address");
                        JSONArray customername = result.getJSONArray("user_name");
                        JSONArray id = result.getJSONArray("id");
                        JSONArray mobileno = result.getJSONArray("usermobile");
                        JSONArray frm_lat = result.getJSONArray("from_latitude");
                        JSONArray frm_lon = result.getJSONArray("from_longitude");
                        JSONArray to_lat = result.getJSONArray("to_latitude");
                        JSONArray to_lon = result.getJSONArray("to_longitude");
                        JSONArray status = result.getJSONArray("status");
                        JSONArray price = result.getJSONArray("price");

                        // With an empty id array, fil stays hidden from the step above and the
                        // list keeps whatever it showed before.
                        if (id.length() != 0) {
                            clist.setVisibility(View.VISIBLE);
                            fil.setVisibility(View.GONE);
                            ArrayList<Noti> val = new ArrayList<Noti>();
                            // All thirteen arrays are read in parallel by index, and id sets the
                            // count. If id has 3 entries but price has 2, get(2) on price throws,
                            // that row is logged and skipped, and the list shows 2 rides.
                            for (int i = 0; i < id.length(); i++) {
                                try {
                                    val.add(new Noti(appoxdistance.get(i).toString(),
                                            time.get(i).toString(),
                                            fromloc.get(i).toString(),
                                            toloc.get(i).toString(),
                                            customername.get(i).toString(),
                                            id.get(i).toString(),
                                            mobileno.get(i).toString(),
                                            frm_lat.get(i).toString(),
                                            frm_lon.get(i).toString(),
                                            to_lat.get(i).toString(),
                                            to_lon.get(i).toString(),
                                            status.get(i).toString(),
                                            price.get(i).toString()));
                                } catch (Exception e) {
                                    Log.d("eee", e.toString());
                                }
                            }


                            try {
                                // A new adapter replaces the old one on each successful load
                                // rather than updating it.
                                adapter = new Rides_adapter(con, val);
                                clist.setAdapter(adapter);
                            } catch (Exception e) {
                                Log.d("Error3", e.toString());
                            }
                        }
                    }
                    else if(result.has("rideupdate")){
                        // popAlert is one shared builder, so a status other than "2" or "10" shows
                        // whatever message it held last.
                        popAlert.setTitle("Information");
                        if (result.getString("status").equals("2")) {
                            popAlert.setMessage("Driver assigned sucessfully..!");
                        }
                        else if (result.getString("status").equals("10")) {
                            popAlert.setMessage("Ride rejected sucessfully..!");
                        }
                        popAlert.setCancelable(true);
                        // Displaying alert message
                        popAlert.show();
                    }
                } else {
                    // Any result other than success, including the fallback reply from postData,
                    // hides the list and shows fil.
                    fil.setVisibility(View.VISIBLE);
                    clist.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not valid JSON also shows fil, but leaves the list's visibility
                // as it was.
                fil.setVisibility(View.VISIBLE);
            }
        }

        public String postData(Map data) {
            // If the request throws, this reply is returned instead, so onPostExecute takes its
            // non-success branch.
            String response = "{\"result\":\"failed\"}";
            try {
                response = HttpRequest.post(SessionManager.apiUrl()).form(data).body();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Sends the reject request and tells the user the outcome through popAlertgo, whose button
     * returns to MainActivity in either case.
     */
    private class rejectWebService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... params) {
            return postData(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            progress.dismiss();
            Log.d("webService", "HTTP Request Result: " + response);

            try {

                JSONObject result = new JSONObject(response);

                // On success the reject dialog is closed first, so only the confirmation alert
                // stays on screen.
                if (result.getString("result").trim().equals("success")) {
                    rejectcab.dismiss();
                    popAlertgo.setTitle("Information");
                    popAlertgo.setMessage("Rides cancelled sucessfully");
                    popAlertgo.setCancelable(true);
                    // Displaying alert message
                    popAlertgo.show();
                }
                else {
                    popAlertgo.setTitle("Warning");
                    // Shows the server's error text; a failure reply without an error key throws
                    // here and ends in the catch below with no alert.
                    popAlertgo.setMessage(result.getString("error"));
                    popAlertgo.setCancelable(true);
                    // Displaying alert message
                    popAlertgo.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fil.setVisibility(View.VISIBLE);
            }
        }

        public String postData(Map data) {
            // This fallback carries an error field, so a failed request still produces a readable
            // message in the Warning alert.
            String response = "{\"result\":\"failed\",\"error\":\"Please check your internet connection..!!\"}";
            try {
                response = HttpRequest.post(SessionManager.apiUrl()).form(data).body();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
}
