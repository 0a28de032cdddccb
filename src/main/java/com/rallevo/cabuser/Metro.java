/*
 * Lets the user request a metro ride by picking a location, a time and a seat count, then posting
 * them. On open it posts a "metro" request with the username, and the reply fills the session with
 * location, time, id and seat lists. Choosing a location saves that route's id under "selmid" and
 * posts "gettime". Choosing a time shows the stored seat count for that slot and posts "getseats".
 * Submitting posts "addmetro". Every request goes through webService, which posts the map as a
 * form to SessionManager.apiUrl() and copies known keys of a "success" reply into the session.
 */
package com.rallevo.cabuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metro extends AppCompatActivity {
    /**
     * These views hold the current choices and are read back as request values; loc, time and
     * selseats start as the placeholder texts tested on submit, and seats holds the free seat
     * count as text.
     */
    TextView loc,time,seats,selseats;
    Button sub;
    /**
     * One dialog is shared by every request; each request replaces it, and onPostExecute dismisses
     * whichever one is current.
     */
    ProgressDialog progress;
    SessionManager session;
    /**
     * popAlert only closes itself, while popAlertgo also returns to MainActivity and finishes this
     * activity.
     */
    public AlertDialog.Builder  popAlert;
    public AlertDialog.Builder  popAlertgo;
    MaterialDialog seatsDialog,listDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metro);
        session = new SessionManager(this);
        progress = new ProgressDialog(this);
        // Without a connection no initial fetch is made, so the location list stays whatever the
        // session already holds.
        if(session.haveNetworkConnection()){
            progress = ProgressDialog.show(Metro.this,"Please wait", "Connecting Our Server....", true);
            progress.setProgress(0);
            progress.show();
            Map<String, String> params = new LinkedHashMap<String, String>();

            params.put("metro", "true");

            params.put("username", session.getStrVal("username"));

            Log.d("params", params.toString());

            new webService().execute(params);
        }
        else{
            popAlert = new AlertDialog.Builder(this);
            popAlert.setTitle("Connectivity issues");
            popAlert.setMessage("Oops! You are not connected to internet");
            popAlert.setCancelable(true);
            popAlert.show();
        }
        // The builder is rebuilt here in either branch, so later listeners reuse one that already
        // has the Ok button and only reset title and message.
        popAlert = new AlertDialog.Builder(this);
        popAlert
                .setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        popAlertgo = new AlertDialog.Builder(this);
        popAlertgo
                .setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent=new Intent(Metro.this,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
        sub=(Button)findViewById(R.id.sub);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regex runs before Integer.valueOf, so text such as the placeholder or an
                // exception string counts as no seats instead of throwing; "0" and "-3" are
                // rejected as well.
                if (!seats.getText().toString().matches("-?\\d+") || Integer.valueOf(seats.getText().toString())<=0){
                    popAlert.setTitle("Oops error found");
                    popAlert.setMessage("Seats are not available for the selected metro route..!!");
                    popAlert.setCancelable(true);
                    popAlert.show();
                }
                else if (loc.getText().toString().equals("Select Location")){
                    popAlert.setTitle("Oops error found");
                    popAlert.setMessage("Select location");
                    popAlert.setCancelable(true);
                    popAlert.show();
                }
                else if (time.getText().toString().equals("Select Time")){
                    popAlert.setTitle("Oops error found");
                    popAlert.setMessage("Select time");
                    popAlert.setCancelable(true);
                    popAlert.show();
                }
                else if (selseats.getText().toString().equals("Select seats")){
                    popAlert.setTitle("Oops error found");
                    popAlert.setMessage("Select seats");
                    popAlert.setCancelable(true);
                    popAlert.show();
                }
                else if (!session.haveNetworkConnection()) {
                    popAlert.setTitle("Connectivity issues");
                    popAlert.setMessage("Oops! You are not connected to internet");
                    popAlert.setCancelable(true);
                    popAlert.show();
                }
                else{
                    progress = ProgressDialog.show(Metro.this,"Please wait", "Connecting Our Server....", true);
                    progress.setProgress(0);
                    progress.show();
                    Map<String, String> params = new LinkedHashMap<String, String>();

                    params.put("addmetro", "true");

                    // selmid was stored when the location was picked, so this request and the
                    // earlier getseats use the same route id.
                    params.put("mid", session.getStrVal("selmid"));

                    params.put("metrolocation", loc.getText().toString());

                    // This is the number picked in the seat dialog, from 1 to the free count shown
                    // at that time.
                    params.put("seats", selseats.getText().toString());

                    params.put("time", time.getText().toString());

                    params.put("username", session.getStrVal("username"));

                    Log.d("params", params.toString());

                    new webService().execute(params);
                }

            }
        });
        loc=(TextView)findViewById(R.id.loc);
        time=(TextView)findViewById(R.id.time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // mettimes is a JSON array string saved from a reply; if it is missing or
                    // unparsable, the exception is swallowed below and no dialog opens.
                    JSONArray times = new JSONArray(session.getStrVal("mettimes"));
                    String[] items = new String[times.length()];
                    for (int k = 0; k < times.length(); k++) {

                        items[k] = times.getString(k);
                    }
                    listDialog = new MaterialDialog.Builder(Metro.this)
                            .title("Select Location")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    try {
                                        // Seat counts are read as an array parallel to the times,
                                        // so index which picks the count for the chosen time; with
                                        // times ["9:00","10:00"] and counts ["4","0"], picking
                                        // 10:00 shows 0, which later blocks submit.
                                        JSONArray available = new JSONArray(session.getStrVal("avlseats"));
                                        seats.setText(available.getString(which));
                                    }
                                    catch (Exception e){
                                        // The exception text is not numeric, so it fails the seats
                                        // check on submit.
                                        seats.setText(e.toString());
                                    }
                                    // The time is set even when the seat lookup failed, so a time
                                    // can be chosen while the seat count is unusable.
                                    time.setText(text.toString());
                                    if (session.haveNetworkConnection()) {
                                        Log.d("Mainactivity", "page load");
                                        progress = ProgressDialog.show(Metro.this, "Please wait", "Connecting Our Server....", true);
                                        progress.setProgress(0);
                                        progress.show();

                                        Map<String, String> params = new LinkedHashMap<String, String>();

                                        params.put("getseats", "true");

                                        params.put("mid", session.getStrVal("selmid"));

                                        params.put("time", text.toString());

                                        Log.d("params", params.toString());

                                        // The reply's metseats replaces avlseats, which is what
                                        // the next time choice will read.
                                        new webService().execute(params);
                                    }
                                    else{
                                        popAlert.setTitle("Connectivity issues");
                                        popAlert.setMessage("Oops! You are not connected to internet");
                                        popAlert.setCancelable(true);
                                        popAlert.show();
                                    }
                                }
                            })
                            .show();
                } catch (Exception e) {

                }

            }
        });
        seats=(TextView)findViewById(R.id.seats);
        selseats=(TextView)findViewById(R.id.selseats);
        loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                   // metrolocation is saved only by a reply that carries metloc, i.e. the initial
                   // metro request.
                   JSONArray locations = new JSONArray(session.getStrVal("metrolocation"));
                    String[] items = new String[locations.length()];
                    for (int k = 0; k < locations.length(); k++) {

                        items[k] = locations.getString(k);
                    }
                    listDialog = new MaterialDialog.Builder(Metro.this)
                            .title("Select Location")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    loc.setText(text.toString());
                                    if (session.haveNetworkConnection()) {
                                        Log.d("Mainactivity", "page load");
                                        progress = ProgressDialog.show(Metro.this, "Please wait", "Connecting Our Server....", true);
                                        progress.setProgress(0);
                                        progress.show();

                                        Map<String, String> params = new LinkedHashMap<String, String>();

                                        params.put("gettime", "true");
                                        // metro ids are stored comma-separated in the same order as the locations
                                        String mids[]=session.getStrVal("metroid").split(",");
                                        // The id is saved before the request so that later
                                        // getseats and addmetro calls send the same route even
                                        // after this dialog closes.
                                        session.storeVal("selmid", mids[which]);
                                        params.put("mid", mids[which]);

                                        Log.d("params", params.toString());

                                        new webService().execute(params);
                                    }
                                    else{
                                        popAlert.setTitle("Connectivity issues");
                                        popAlert.setMessage("Oops! You are not connected to internet");
                                        popAlert.setCancelable(true);
                                        popAlert.show();
                                    }
                                }
                            })
                            .show();
                } catch (Exception e) {

                    // A missing or malformed location list is only logged, and no dialog appears.
                    Log.d("error",e.toString());
                }
            }
        });
        selseats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Parsing the shown free count can throw on non-numeric text and creating the
                    // array can throw on a negative count; both are caught below with no dialog.
                    // With free = 3 the choices are "1", "2", "3".
                    int free = Integer.valueOf(seats.getText().toString());
                    String[] items = new String[free];
                    for (int k = 0; k < free; k++) {
                        items[k] = String.valueOf(k + 1);
                    }
                    seatsDialog = new MaterialDialog.Builder(Metro.this)
                            .title("Select Seats")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    selseats.setText(text.toString());
                                }
                            })
                            .show();
                } catch (Exception e) {

                }

            }
        });
    }
    /**
     * After the default handling, MainActivity is opened and this activity finished, so back
     * always leads there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Each instance posts a single parameter map and is executed once, from onCreate or one of the
     * click handlers.
     */
    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... data) {
            // Only the first map is posted; each caller passes exactly one.
            return postData(data[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Callers have already shown this dialog, so the call here shows the same instance
            // again.
            progress.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before parsing, so it closes even when the reply is not valid
            // JSON.
            progress.dismiss();
            Log.d("webService", "HTTP Request Result: " + result);
            try{
                // A reply that is not JSON or lacks "result" throws JSONException and is only
                // printed; a non-success result is ignored with no message.
                JSONObject json=new JSONObject(result);
                String datares=json.getString("result");
                if (datares.trim().equals("success")){
                    // metloc marks the initial metro reply; if it lacks mettime, metid or
                    // metseats, getString throws and the remaining steps for this reply are
                    // skipped.
                    if (json.has("metloc")) {
                        session.storeVal("metrolocation", json.getString("metloc"));
                        session.storeVal("metrotime", json.getString("mettime"));
                        session.storeVal("metroid", json.getString("metid"));
                        session.storeVal("metroseats", json.getString("metseats"));
                    }
                    // mettime arrives both in the initial reply and in gettime replies, so the
                    // time list tracks the latest one.
                    if (json.has("mettime")) {
                        session.storeVal("mettimes", json.getString("mettime"));
                    }
                    // metseats may arrive in the initial reply and in getseats replies; the latest
                    // one decides the counts shown on the next time choice.
                    if (json.has("metseats")) {
                        session.storeVal("avlseats", json.getString("metseats"));
                    }
                    // Only the addmetro reply carries this key, so only a successful submit leads
                    // back to MainActivity.
                    if (json.has("addmetro")){
                        popAlertgo.setTitle("Information");
                        popAlertgo.setMessage("Request for Metro ride has been posted sucessfully..!");
                        popAlertgo.setCancelable(true);
                        popAlertgo.show();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {

        }
        /**
         * Runs on the background thread from doInBackground, so the blocking HTTP call stays off
         * the UI thread.
         */
        public String postData(Map data) {
            // A failure body is the default, so when the request throws, the caller still receives
            // JSON whose result is not "success" and nothing is stored.
            String result="{\"result\":\"failed\"}";
            try{
                // HttpRequest form-encodes the map as the POST body, and body() reads the whole
                // response as a string.
                result = HttpRequest.post(SessionManager.apiUrl())
                        .form(data)
                        .body();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }
    }
}
