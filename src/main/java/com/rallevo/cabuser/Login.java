/*
 * Runs the sign-in screen. If the session is already logged in, it goes straight to MainActivity.
 * Otherwise it validates the mobile and password fields and makes sure a GCM registration id
 * exists, reusing one cached for the current app version or fetching a new one on a background
 * task, before posting the credentials through the webService task. A dialog sends a
 * password-reset OTP request through the same task. webService parses the server's JSON reply,
 * stores the returned user fields in SessionManager and opens MainActivity or Otp, or shows the
 * server's error. Each request replaces the shared progDialog, and the task that finishes
 * dismisses it.
 */
package com.rallevo.cabuser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.github.kevinsawicki.http.HttpRequest;
import com.rallevo.cabuser.common.SessionManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {


    Button reg, forgot_sub, nxt;
    TextView forgot,forgot_mobile;
    Dialog forgotdialog;
    EditText mbl, pwd;
    private ProgressDialog progDialog;
    public AlertDialog.Builder popAlert;
    /**
     * Activity context captured at construction; listeners and background tasks use it for
     * intents, dialogs and preferences.
     */
    final Context con = this;
    /**
     * Assigned in onCreate before any listener can run; it holds login state and cached user
     * values, and provides the network check.
     */
    private SessionManager session;
    // registry object
    GoogleCloudMessaging gcm;
    // registry id
    String regid;
    AtomicInteger msgId = new AtomicInteger();
    // result message of the GCM registration
    String msg = "";
    // GCM sender id
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Preference keys under which storeRegistrationId caches the GCM id together with the
     * versionCode it was obtained on.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        progDialog = new ProgressDialog(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        session = new SessionManager(con);
        // Clears any stored "expired" value before the login state is checked.
        session.removeVal("expired");
        // With an existing session this screen is skipped: MainActivity starts with CLEAR_TOP and
        // NEW_TASK, and finish() keeps Login off the back stack.
        if (session.isLoggedIn()) {
            Intent i = new Intent(con,MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            reg = (Button) findViewById(R.id.reg);
            reg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(con, Registration.class);
                    startActivity(i);
                    // Finishing here means Back from Registration does not return to this screen.
                    finish();

                }
            });
            // for forgot
            forgot = (TextView) findViewById(R.id.forgot);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // forgotdialog is assigned further down in onCreate, but a click can only
                    // arrive after onCreate returns, so it is already built.
                    forgotdialog.show();
                }
            });
            mbl = (EditText) findViewById(R.id.mbl);
            pwd = (EditText) findViewById(R.id.pwd);
            nxt = (Button) findViewById(R.id.nxt);
            // A single builder serves every warning. Each use sets a new title and message before
            // create(), so the neutral "Ok" button configured here appears on all of them.
            popAlert = new AlertDialog.Builder(con);
            popAlert.setCancelable(true)
                    .setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.cancel();
                        }
                    });
            nxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validating to mobile no
                    if (mbl.getText().toString().length() == 0) {
                        popAlert.setTitle("Warning");
                        popAlert.setMessage("Mobile no cannot be empty.");
                        popAlert.create().show();
                    } else if (mbl.getText().toString().length() < 10 || mbl.getText().toString().length() > 10) {
                        popAlert.setTitle("Warning");
                        popAlert.setMessage("Mobile no should be 10 digits.");
                        popAlert.create().show();
                    } else if (pwd.getText().toString().length() == 0) {
                        popAlert.setTitle("Warning");
                        popAlert.setMessage("Password cannot be empty.");
                        popAlert.create().show();
                    } else {
                        // register with GCM if needed, then log in
                        if (checkPlayServices()) {
                            gcm = GoogleCloudMessaging.getInstance(con);
                            regid = getRegistrationId(con);
                            if (regid.isEmpty()) {
                                new gcmRegistration().execute();
                            }else{
                                login();
                            }
                        }
                        Log.d("password","else");
                    }
                }
            });
            /*  for forgot password */
            forgotdialog = new Dialog(con, R.style.DialogTheme);
            // Gives the dialog a transparent background with no title bar, so only the
            // forgotpassword layout shows; requestWindowFeature has to precede setContentView.
            forgotdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            forgotdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            forgotdialog.setContentView(R.layout.forgotpassword);
            forgotdialog.setCancelable(true);
            forgot_mobile = (EditText) forgotdialog.findViewById(R.id.mobile);
            forgot_sub = (Button) forgotdialog.findViewById(R.id.sub);

            forgot_sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On Lollipop and later, the grant library first requests every manifest
                    // permission; older versions run the same check directly. Both paths send
                    // forgototp=1, the typed mobile as desc, and the username cached in the
                    // session.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(Login.this, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                if (forgot_mobile.getText().toString().length() == 0) {
                                    forgot_mobile.setError("Mobile cannot be empty.");
                                } else if (session.haveNetworkConnection()) {
                                    // An indeterminate, cancelable spinner that
                                    // webService.onPostExecute dismisses when the reply arrives.
                                    progDialog = ProgressDialog.show(con, "Connecting  Server", "Validating your mobileno...", true);
                                    progDialog.setProgress(0);
                                    progDialog.setCancelable(true);
                                    Map<String, String> params = new LinkedHashMap<String, String>();
                                    params.put("forgototp", "1");
                                    params.put("desc", forgot_mobile.getText().toString());
                                    params.put("username",session.getStrVal("username"));
                                    // A successful reply carries operation "otp", which webService
                                    // handles by opening the Otp screen.
                                    new webService().execute(params);
                                } else {
                                    popAlert.setTitle("Connectivity Issues");
                                    popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                                    popAlert.create().show();
                                }

                            }

                            @Override
                            public void onDenied(String permission) {

                                // Any single denied permission stops the reset request and shows
                                // this alert.
                                popAlert.setTitle("Permission");
                                popAlert.setMessage("You need to give permission for the app to login..!!");
                                popAlert.create().show();

                            }
                        });
                    }
                    else {
                        if (forgot_mobile.getText().toString().length() == 0) {
                            forgot_mobile.setError("Mobile cannot be empty.");
                        } else if (session.haveNetworkConnection()) {
                            progDialog = ProgressDialog.show(con, "Connecting  Server", "Validating your mobileno...", true);
                            progDialog.setProgress(0);
                            progDialog.setCancelable(true);
                            Map<String, String> params = new LinkedHashMap<String, String>();
                            params.put("forgototp", "1");
                            params.put("desc", forgot_mobile.getText().toString());
                            params.put("username",session.getStrVal("username"));
                            new webService().execute(params);
                        } else {
                            popAlert.setTitle("Connectivity Issues");
                            popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                            popAlert.create().show();
                        }
                    }
                }
            });


        }
    }

    /**
     * Supplies the telephony device id that login() sends as deviceinfo.
     */
    private String getImei() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getDeviceId();
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        Log.i("vals", "Activity-onRequestPermissionsResult() PermissionsManager.notifyPermissionsChange()");
        // Passes the results on to the grant library so the pending onGranted/onDenied callbacks
        // registered in login() and in the reset dialog are called.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);

    }

    /**
     * Returns the cached id only when it was stored under the running versionCode; otherwise it
     * returns "", which makes the login button start gcmRegistration. Example: stored version 3
     * and current version 4 give "". The MIN_VALUE default never equals a real code or
     * getAppVersion's fallback 0.
     */
    private String getRegistrationId(Context con) {
        final SharedPreferences pre = getGCMPreferences(con);
        String regid = pre.getString(PROPERTY_REG_ID, "");
        if (regid.isEmpty()) {
            Log.i("error", "Registration not found.");
            return "";
        }
        int registeredVersion = pre.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(con);
        if (registeredVersion != currentVersion) {
            Log.i("error", "App version changed.");
            return "";
        }
        return regid;
    }

    private SharedPreferences getGCMPreferences(Context con) {
        // Reads and writes both use the preferences file named after MainActivity's simple name,
        // not one named for Login.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context con) {
        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("error", "Could not get package name: " + e);
            // 0 is the fallback, so an id cached while the lookup failed only matches again if the
            // lookup fails the same way.
            return 0;
        }
    }

    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A user-recoverable error shows Google's resolution
        // dialog, and anything else is logged; both of these cases return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(con);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d("error", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void sendRegistrationIdToBackend() {
    }

    private void storeRegistrationId(Context con, String regid) {
        final SharedPreferences pre = getGCMPreferences(con);
        int appVersion = getAppVersion(con);
        Log.i("error", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, which suits its caller, gcmRegistration's background
        // thread.
        editor.commit();
    }

    // login the user with the entered mobile and password
    // check for build version
    public void login(){
        // regid must already be set: from the cache in the nxt listener, or by gcmRegistration.
        // Both branches post mobile, password, gcmregid and deviceinfo. The Lollipop branch marks
        // the request with userlogin=true, the older branch with login=true.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Log.d("password","inside lollipop");
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    if (session.haveNetworkConnection()) {
                        Log.d("password","inside network");
                        // Replaces the shared progDialog; webService.onPostExecute dismisses
                        // whichever instance is current.
                        progDialog = ProgressDialog.show(con, "Requesting Our Server", "Validating your Account...", true);
                        progDialog.setProgress(0);
                        progDialog.setCancelable(true);
                        Map<String, String> params = new LinkedHashMap<String, String>();
                        params.put("userlogin", "true");
                        params.put("mobile", mbl.getText().toString());
                        params.put("password", pwd.getText().toString());
                        params.put("gcmregid",regid);
                        // deviceinfo comes from getImei, which runs here on the main thread when
                        // the request is built.
                        params.put("deviceinfo",getImei());
                        new webService().execute(params);
                    } else {
                        popAlert.setTitle("Connectivity Issues");
                        popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                        popAlert.create().show();
                    }
                }

                @Override
                public void onDenied(String permission) {

                    popAlert.setTitle("Permission");
                    popAlert.setMessage("You need to give permission for the app to login..!!");
                    popAlert.create().show();
                }
            });
        } else {
            Log.d("password","inside lessthan lollipop");
            if(session.haveNetworkConnection()){
                progDialog = ProgressDialog.show(con, "Requesting Our Server", "Validating your Account...", true);
                progDialog.setProgress(0);
                progDialog.setCancelable(true);
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("login", "true");
                params.put("mobile", mbl.getText().toString());
                params.put("password", pwd.getText().toString());
                params.put("gcmregid",regid);
                params.put("deviceinfo",getImei());
                new webService().execute(params);
            } else {
                popAlert.setTitle("Connectivity Issues");
                popAlert.setMessage("Please make sure that you are connected to an Active Internet connection!");
                popAlert.create().show();
            }
        }
    }

    /**
     *
     * Webservice for login and forgot password
     */
    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... maps) {
            // Only the first map is used; every caller passes exactly one.
            return postData(maps[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("webService", "HTTP Request Result received");
            try {
                // A missing key or an unparsable body throws JSONException, which is caught; then
                // the spinner is only dismissed and no alert appears.
                JSONObject result = new JSONObject(s);
                String res = result.getString("result");
                // On success, "operation" selects the next screen. Any other operation value only
                // dismisses the spinner.
                if(res.trim().equals("success")) {

                    if(result.getString("operation").equals("login")) {
                        // Each field is read from the reply before the session is created, so a
                        // reply missing any of them ends in the catch block without logging in.
                        session.storeVal("userlevel",result.getString("userlevel"));
                        session.storeVal("username",result.getString("username"));
                        session.storeVal("email",result.getString("email"));
                        session.storeVal("name",result.getString("name"));
                        session.storeVal("mobile",result.getString("mobile"));
                        session.storeVal("otpverified","two");
                        // Builds the object passed to createLoginSession from the username and
                        // mobile just stored plus the reply's name.
                        JSONObject userdetails = new JSONObject();
                        userdetails.put("username", session.getStrVal("username"));
                        userdetails.put("name", result.getString("name"));
                        userdetails.put("mobile",session.getStrVal("mobile"));
                            session.createLoginSession(userdetails);
                        Intent i = new Intent(con, MainActivity.class);
                        startActivity(i);
                        // Finishing keeps Back on MainActivity from returning to the login form.
                        finish();
                    } else if (result.getString("operation").equals("otp")) {
                        Log.d("password", result.getString("username"));
                        session.storeVal("mobile", result.getString("mobile"));
                        session.storeVal("username", result.getString("username"));
                        session.storeVal("optstat", "forgot");
                        // Stores the server's otac value and alert text in the session under "otp"
                        // and "alert" before the Otp screen opens.
                        session.storeVal("otp", result.getString("otac"));
                        session.storeVal("alert",result.getString("alert"));
                        Intent i = new Intent(con, Otp.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    popAlert.setTitle("Oops! Errors Found");
                    // Shows the server's error text; it is also the path taken by postData's
                    // connectivity fallback.
                    popAlert.setMessage(result.getString("error"));
                    popAlert.create().show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                progDialog.dismiss();
            }
            progDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progDialog.setProgress(values[0]);
        }

        public String postData(Map data) {
            // A default reply shaped like a server failure. If the HTTP call throws, onPostExecute
            // shows this connectivity message instead of failing to parse.
            String response = "{\"result\":\"failed\",\"error\":\"Please make sure that you are connected to an Active Internet connection!\"}";
            try {
                // Form-encodes the map as the POST body and returns the response body as a string.
                response = HttpRequest.post(SessionManager.apiUrl()).form(data).body();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Obtains a GCM id for SENDER_ID in the background, caches it with the app version, and then
     * continues to login().
     */
    private class gcmRegistration extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... maps) {
            try {
                if (gcm == null) {
                    // Covers the case where gcm is still unset; the nxt listener normally assigns
                    // it before execute.
                    gcm = GoogleCloudMessaging.getInstance(con);
                }
                // register() blocks on network I/O, which is why it runs in doInBackground.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;
                Log.d("str", "Device registered");
                sendRegistrationIdToBackend();
                storeRegistrationId(con, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                Log.d("str", msg);
            }
            return msg;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the progDialog created in onCreate; onPostExecute dismisses it before
            // login() creates the next one.
            progDialog = new ProgressDialog(Login.this);
            progDialog.setTitle("Connecting Server...!");
            progDialog.setMessage("Registering with GCM .");
            progDialog.show();
        }
        @Override
        protected void onPostExecute(String s) {
            progDialog.dismiss();
            // Stored whether or not registration succeeded, together with the current regid.
            session.storeVal("sendgcm","yes");
            session.storeVal("gcmregid",regid);
            login();
        }
    }
}
