/*
 * Runs a one-time-code screen. The typed code is checked against the code held in the session, and
 * the session's "optstat" value then picks what happens next: a registration verify request, a
 * mobile-number update request, or a dialog for setting a new password. Each server call goes
 * through webService, which posts a parameter map as a form to SessionManager.apiUrl() on a
 * background thread and then, on the UI thread, branches on which request key the JSON reply
 * carries. The shared progDialog field is shown before each execute, and onPostExecute dismisses
 * it. A resend button is throttled by an epoch-seconds deadline kept both in timeInterval and in
 * the session under "timeinterval".
 */
package com.rallevo.cabuser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Otp extends AppCompatActivity {
    private ProgressDialog progDialog;
    private EditText otac;
    private SessionManager session;
    /**
     * Epoch-seconds moment after which a resend is allowed; a value of 0 or 1 lets a resend go
     * through at once.
     */
    private long timeInterval = 0;
    /**
     * Shared builder reused for plain messages; each use sets a title and message, then creates
     * and shows a new dialog, so the builder keeps whatever text was set last.
     */
    public AlertDialog.Builder popAlert;
    /**
     * Shown after a password change; only its button leads to the login screen, while cancelling
     * just closes it.
     */
    public AlertDialog.Builder forgotopt;
    /**
     * Not cancelable, so the user has to press its button, which commits the new mobile number and
     * moves on to the profile screen.
     */
    public AlertDialog.Builder newmob;
    Context con;
    /**
     * Custom dialog holding the new-password form; built once in onCreate and shown only from
     * verifyOtac.
     */
    Dialog dialog;
    EditText new_pwd;
    EditText cnfw_pwd;
    Button uppwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_otp);
        con=this;
        session = new SessionManager(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TextView passcode_txt = (TextView)findViewById(R.id.passcode_txt);
        TextView suggest_txt = (TextView)findViewById(R.id.suggest_txt);

        popAlert = new AlertDialog.Builder(this);
        popAlert.setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });

        forgotopt = new AlertDialog.Builder(this);
        forgotopt.setCancelable(true)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent=new Intent(Otp.this,Login.class);
                                startActivity(intent);
                                finish();
                            }
                        });

        newmob = new AlertDialog.Builder(this);
        newmob.setCancelable(false)
                .setNeutralButton("Ok. Got it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // Copies the pending number into "mobile" only after the server
                                // reported success, so "mobile" keeps the old number until this
                                // button is pressed.
                                session.storeVal("mobile", session.getStrVal("newmobile"));

                                Intent intent=new Intent(Otp.this, profile_upadte.class);
                                startActivity(intent);
                                finish();

                            }
                        });


        otac = (EditText) findViewById(R.id.passcode);
        Button  verify = (Button)findViewById(R.id.button_otac);
        Button  resend = (Button)findViewById(R.id.button_resend);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtac();
            }
        });
       // Restores the resend deadline saved by an earlier reply, so reopening the screen keeps the
       // wait. A stored "na" gives 1, which any current time exceeds; an unparsable value leaves 0
       // with the same effect.
       try{
           if(session.getStrVal("timeinterval").equals("na")){
               timeInterval = 1;
           }else {
               timeInterval = Long.parseLong(session.getStrVal("timeinterval"));
           }
       }catch (Exception ex){

       }


        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares in whole seconds. With a deadline of 1180 and a current time of 1000,
                // the toast asks for 180 more seconds; from 1181 on, the resend goes through.
                long timestamp = System.currentTimeMillis() / 1000;
                if(timestamp > timeInterval){
                    resendOtac();
                }else {
                    Toast.makeText(Otp.this, "Please Wait for "+String.valueOf(timeInterval-timestamp)+" sec until next retry for getting code.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the message saved in the session under "alert" as soon as the screen opens.
        popAlert.setTitle("Verify Mobile");
        popAlert.setMessage(session.getStrVal("alert"));
        popAlert.create().show();
        // The transparent background and missing title let the new_password layout supply the
        // whole look of the dialog.
        dialog = new Dialog(con,R.style.DialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.new_password);
        dialog.setCancelable(true);
        new_pwd=(EditText)dialog.findViewById(R.id.new_pwd);
        cnfw_pwd=(EditText)dialog.findViewById(R.id.cnfw_pwd);
        uppwd=(Button)dialog.findViewById(R.id.gen);


        uppwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Counts empty fields so both can get an error mark in one tap; the match check
                // runs only when neither field is empty.
                int count=0;
                if(new_pwd.getText().toString().length()==0){
                    new_pwd.setError("New password cannot be empty.");
                    count++;
                }
                if(cnfw_pwd.getText().toString().length()==0){
                    cnfw_pwd.setError("Confirm password cannot bet empty.");
                    count++;
                }
                if(count==0){
                    if(new_pwd.getText().toString().equals(cnfw_pwd.getText().toString())){
                        if(session.haveNetworkConnection())
                        {
                            // Assigned before execute because onPostExecute dismisses this shared
                            // field.
                            progDialog = ProgressDialog.show(con,  "Connecting  Server","Updating password...", true);
                            progDialog.setProgress(0);
                            progDialog.setCancelable(true);
                            // onPostExecute picks its password branch when the reply contains an
                            // "updatepassword" key.
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("updatepassword","1");
                            params.put("newpassword",new_pwd.getText().toString());
                            params.put("username",session.getStrVal("username"));
                            // Logs only the parameter names, not their values.
                            Log.d("password",params.keySet().toString());
                            new webService().execute(params);
                        }
                        else
                        {
                            popAlert.setTitle("Connectivity Issues");
                            popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                            popAlert.create().show();
                        }

                    }
                    else{
                        popAlert.setTitle("warning");
                        popAlert.setMessage("New Password and Confirm password does not match..!");
                        popAlert.create().show();
                    }

                }
            }
        });





    }


    /**
     * Checks the typed code against the session's stored "otp" on the device before any request;
     * an empty entry is rejected even when the stored code is empty. On a match it branches on
     * "optstat": "reg" posts verifyOtp with the mobile and code, "mobile" posts updatemobile with
     * the pending new number and username, and any other value opens the new-password dialog
     * without a request.
     */
    public void verifyOtac() {
        String otac_s = otac.getText().toString();
        Log.d("Otp",""+otac_s.length());
        if(otac_s.length()!=0 && otac_s.equals(session.getStrVal("otp"))){
            if (session.haveNetworkConnection()) {
                if(session.getStrVal("optstat").equals("reg")){
                    progDialog = ProgressDialog.show(this, "Requesting Our Server", "Verifying OTP...", true);
                    progDialog.setProgress(0);
                    progDialog.setCancelable(true);
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("verifyOtp", "true");
                    params.put("mobile", session.getStrVal("mobile"));
                    params.put("otp", otac_s);
                    new webService().execute(params);
                }
                else if(session.getStrVal("optstat").equals("mobile")){
                    progDialog = ProgressDialog.show(this, "Requesting Our Server", "Updating new mobile no...", true);
                    progDialog.setProgress(0);
                    progDialog.setCancelable(true);
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("updatemobile", "true");
                    params.put("mobile", session.getStrVal("newmobile"));
                    params.put("username", session.getStrVal("username"));
                    new webService().execute(params);
                }
                else
                {
                    // The password dialog's own button checks connectivity again before posting.
                    dialog.show();
                }

            }
            else {
                popAlert.setTitle("Connectivity Issues");
                popAlert.setMessage("Please make sure that you are connected to an Active Internet connection to complete registration!");
                popAlert.create().show();
            }

        }else{
            popAlert.setTitle("Invalid OTP");
            popAlert.setMessage("Incorrect OTP.");
            popAlert.create().show();
        }

    }

    /**
     * Does nothing when the session's "mobile" is empty. Otherwise it sends the number plus a
     * device description built from Build fields. A reply with "resendVerification" makes
     * onPostExecute store the new code and push the deadline 180 seconds ahead. Any exception is
     * printed and dropped.
     */
    public void resendOtac(){
        try {
            if (session.getStrVal("mobile").length() > 0) {
                if (session.haveNetworkConnection()) {
                    progDialog = ProgressDialog.show(this, "Requesting Our Server", "Sending otp..!", true);
                    progDialog.setProgress(0);
                    progDialog.setCancelable(true);
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("resendVerification", "true");
                    params.put("mobile", session.getStrVal("mobile"));
                    String deviceParams = "Device:" + Build.DEVICE;
                    deviceParams += " - Display:" + Build.DISPLAY;
                    deviceParams += " - Manufacturer:" + Build.MANUFACTURER;
                    deviceParams += " - Model:" + Build.MODEL;
                    params.put("deviceinfo", deviceParams);
                    new webService().execute(params);
                } else {
                    popAlert.setTitle("Connectivity Issues");
                    popAlert.setMessage("Please make sure that you are connected to an Active Internet connection to complete registration!");
                    popAlert.create().show();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Returns the device id reported by the system TelephonyManager.
     */
    private String getImei() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getDeviceId();
    }

    /**
     * Puts the session's stored code into passcode_txt; any exception, such as a null view, is
     * swallowed.
     */
    public void recivedSms(){
        try {
            TextView passcode_txt = (TextView)findViewById(R.id.passcode_txt);
            passcode_txt.setText(session.getStrVal("otp"));
        }catch(Exception ex){

        }
    }

    /**
     * Uses the raw Map type, so postData receives the first map passed to execute and sends its
     * entries as form fields.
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
            // Each caller shows progDialog right before execute, so it is closed here whatever the
            // reply.
            progDialog.dismiss();
            Log.d("webService", "HTTP Request Result: " + response);
            try {
                JSONObject result = new JSONObject(response);
                String res = result.getString("result");
                // Request keys are tried in order; a success reply carrying none of the four keys
                // only closes the progress dialog.
                if (res.trim().equals("success")) {
                    if (result.has("resendVerification")) {
                        session.storeVal("alert",result.getString("alert"));
                        session.storeVal("otp",result.getString("otac"));
                        long timestamp = System.currentTimeMillis() / 1000;
                        // Sets the next allowed resend to 180 seconds after now and saves it, so
                        // the wait survives leaving the screen.
                        timeInterval = timestamp+180;
                        session.storeVal("timeinterval",String.valueOf(timeInterval));
                        popAlert.setTitle("Verify Mobile");
                        popAlert.setMessage(session.getStrVal("alert"));
                        popAlert.create().show();
                    } else if (result.has("verifyOtp")) {
                        // Clears the stored code and message so the same code can't be matched
                        // again.
                        session.removeVal("otp");
                        session.removeVal("alert");
                        // Only the registration flow builds a login session from the stored
                        // username, name and mobile. Both paths then open MainActivity with
                        // CLEAR_TOP and NEW_TASK and finish this screen.
                        if(session.getStrVal("optstat").equals("reg")) {
                            JSONObject userdetails = new JSONObject();
                            userdetails.put("username", session.getStrVal("username"));
                            userdetails.put("name", session.getStrVal("name"));
                            userdetails.put("mobile", session.getStrVal("mobile"));
                            session.createLoginSession(userdetails);
                            session.storeVal("otpverified", "yes");
                            session.storeVal("otpverified", "two");
                            Intent intent = new Intent(Otp.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }else{
                            Intent intent = new Intent(Otp.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();

                        }
                    }
                    else if(result.has("updatepassword"))
                    {
                        // Closes the password form before showing the confirmation, whose button
                        // leads to Login.
                        dialog.dismiss();
                        forgotopt.setTitle("Information");
                        forgotopt.setMessage("Password changed sucessfully..!");
                        forgotopt.create().show();
                    }
                    else if(result.has("updatemobile"))
                    {
                        newmob.setTitle("Information");
                        newmob.setMessage("Mobileno changed sucessfully..!");
                        newmob.create().show();
                    }
                } else {
                    // Failure replies show the server's "error" text, including the default that
                    // postData returns when the request throws.
                    popAlert.setTitle("Oops! Errors Found");
                    popAlert.setMessage(result.getString("error"));
                    popAlert.create().show();
                }
            } catch (JSONException e) {
                // A reply that isn't JSON, or that lacks "result" or "error", ends here with only
                // a stack trace; the progress dialog is already closed.
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progDialog.setProgress(progress[0]);
        }

        public String postData(Map data) {
            // Default reply in the same JSON shape as a server failure. It is returned when the
            // post throws, so onPostExecute shows a connectivity message instead of failing
            // silently.
            String response = "{\"result\":\"failed\",\"error\":\"Please make sure that you are connected to an Active Internet connection!\"}";
            try {
                // Blocks on the background thread until the whole response body has been read as a
                // string.
                response = HttpRequest.post(SessionManager.apiUrl())
                        .form(data)
                        .body();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }
    }

    @Override
    public void onBackPressed(){
        Intent intent=new Intent(con,Login.class);
        startActivity(intent);
        finish();

    }

}
