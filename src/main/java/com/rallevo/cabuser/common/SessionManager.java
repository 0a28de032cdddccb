package com.rallevo.cabuser.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rallevo.cabuser.Login;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one private preferences file. Every write goes through one shared editor and commits
 * synchronously.
 */
public class SessionManager {
    // Shared Preferences reference
    SharedPreferences pref;
    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Sharedpref file name
    public static final String PREF_NAME = "com.rallevo.cabuser";
    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";
    // User name (make variable public to access from outside)
    public static final String USER_NAME = "username";
    public static final String USER_FULL_NAME = "name";
    public static final String USER_TIME = "Last Active time";
    public static final String USER_MOBILE = "mobile";
    public static final String USER_PREFIX = "prefix";
    public static final String USER_DIVISION = "division";
    // The API address; the api.url system property points it at another server.
    public static String apiUrl() {
        return System.getProperty("api.url", "http://203.0.113.10/tictic/mobileapi/mobile.php");
    }

    // Constructor
    public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createLoginSession(JSONObject user){
                // The login flag is put before parsing. If a JSON key is missing, the user is
                // still marked logged in, with earlier keys saved and later ones not.
                editor.putBoolean(IS_LOGIN, true);
                try {
                    editor.putString(USER_MOBILE, user.getString("mobile"));
                    editor.putString(USER_NAME, user.getString("username"));
                    editor.putString(USER_FULL_NAME, user.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editor.commit();
    }

    public Boolean hasVal(String key){
        return pref.contains(key);
    }

    public String getStrVal(String key){
        // Missing keys come back as "na", not null; getUserDetails returns null for missing keys
        // instead.
        return  pref.getString(key, "na");
    }

    public void removeVal(String key){
        editor.remove(key);
        editor.commit();
    }

    public void createGuestSession(){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        // Storing user name in pref
        editor.putString(USER_NAME, "guest");
        // Storing mobile in pref
        editor.putString(USER_MOBILE, "mobile");
        // Storing full name in pref
        editor.putString(USER_FULL_NAME, "name");
        // Storing last active time in pref
        editor.putString(USER_TIME, "time");
        // Commit changes
        editor.commit();
    }

    public String getImei(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission; without it the call throws a
        // SecurityException.
        return mTelephonyMgr.getDeviceId();
    }

    public void checkLogin(){
        Log.d("session", "checkLogin: "+IS_LOGIN);
        // Check login status
        if(!this.isLoggedIn()){
            // user is not logged in redirect him to Login Activity
            Log.d("session", "checkLogin return false");
            Intent i = new Intent(_context, Login.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);

        }else{
            Log.d("session", "checkLogin return true");
        }

    }

    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(USER_NAME, pref.getString(USER_NAME, null));
        // user full name
        user.put(USER_FULL_NAME, pref.getString(USER_FULL_NAME, null));
        // user mobile
        user.put(USER_MOBILE, pref.getString(USER_MOBILE, null));
        // return user
        return user;
    }

    /**
     * Logout keeps the keys but sets them to empty strings, so hasVal still reports them present.
     * Values written through storeVal are left untouched.
     */
    public void logoutUser(){
        editor.putBoolean(IS_LOGIN, false);
        editor.putString(USER_NAME, "");
        editor.putString(USER_MOBILE, "");
        editor.putString(USER_FULL_NAME, "");
        editor.putString(USER_TIME, "");
        editor.putString(USER_FULL_NAME, "");
        editor.commit();
    }

    public void storeVal(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)  _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One connected network is enough to return true. With no connectivity service or no
        // network list, the result is false.
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                // Any network in the connected state counts
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }
}
