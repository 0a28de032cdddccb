package com.rallevo.cabuser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.rallevo.cabuser.common.SessionManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5, 16 and 17: launch, log in, forgot password, register, the code checks, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static void type(Object view, int id, String text) {
        ((TextView) (view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((Activity) view).findViewById(id))).setText(text);
    }

    /** The screen the activity opened next, started from its intent; null where it opened none. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private Login submitLogin(String mobile, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.mbl, mobile);
        type(login, R.id.pwd, password);
        login.findViewById(R.id.nxt).performClick();
        idle();
        return login;
    }

    @Test
    public void launchClearsBookingKeysAndOpensLoginOrHomeAfterThreeSeconds() throws Exception {
        session.storeVal("pick", "City Mall");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(session.hasVal("pick"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(next(splash));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(next(splash) instanceof Login);

        session.createLoginSession(new JSONObject("{mobile:'9876543210',username:'u1001',name:'Asha Rao'}"));
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(next(splash) instanceof MainActivity);
    }

    @Test
    public void loginRegistersWithGcmOnFirstUseThenLogsInAndOpensHome() throws Exception {
        grantAll();
        Login login = submitLogin("9876543210", "secret12");
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(session.isLoggedIn());
        assertEquals("Asha Rao", session.getUserDetails().get("name"));
        assertEquals("u1001", session.getStrVal("username"));
        assertEquals(36, session.getStrVal("gcmregid").length());
    }

    @Test
    public void loginRefusesBadFieldsAWrongPasswordAndARefusedPermission() throws Exception {
        submitLogin("", "secret12");
        assertEquals("Warning: Mobile no cannot be empty.", alert());
        submitLogin("987654321", "secret12");
        assertEquals("Warning: Mobile no should be 10 digits.", alert());
        submitLogin("9876543210", "");
        assertEquals("Warning: Password cannot be empty.", alert());

        Login login = submitLogin("9876543210", "wrong");
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        login.onRequestPermissionsResult(1, asked, new int[asked.length]);
        idle();
        assertEquals("Oops! Errors Found: Incorrect password.", alert());
        assertFalse(session.isLoggedIn());

        login = submitLogin("9876543210", "secret12");
        asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        login.onRequestPermissionsResult(1, asked, results);
        assertEquals("Permission: You need to give permission for the app to login..!!", alert());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void forgotPasswordSetsANewPasswordThroughTheCode() throws Exception {
        grantAll();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgot).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        forgot.findViewById(R.id.sub).performClick();
        assertEquals("Mobile cannot be empty.", ((TextView) forgot.findViewById(R.id.mobile)).getError().toString());
        type(forgot, R.id.mobile, "9876543210");
        forgot.findViewById(R.id.sub).performClick();
        idle();
        Otp otp = next(login);
        assertEquals("forgot", session.getStrVal("optstat"));
        assertEquals("Verify Mobile: We have sent a verification code to 9876543210", alert());

        type(otp, R.id.passcode, session.getStrVal("otp"));
        otp.findViewById(R.id.button_otac).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        password.findViewById(R.id.gen).performClick();
        assertEquals("New password cannot be empty.", ((TextView) password.findViewById(R.id.new_pwd)).getError().toString());
        assertEquals("Confirm password cannot bet empty.", ((TextView) password.findViewById(R.id.cnfw_pwd)).getError().toString());
        type(password, R.id.new_pwd, "fresh123");
        type(password, R.id.cnfw_pwd, "fresh124");
        password.findViewById(R.id.gen).performClick();
        assertEquals("warning: New Password and Confirm password does not match..!", alert());
        type(password, R.id.cnfw_pwd, "fresh123");
        password.findViewById(R.id.gen).performClick();
        idle();
        assertEquals("Information: Password changed sucessfully..!", alert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(next(otp) instanceof Login);

        assertTrue(next(submitLogin("9876543210", "fresh123")) instanceof MainActivity);
    }

    @Test
    public void registrationChecksFieldsThenVerifiesTheCodeAndLogsIn() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.reg).performClick();
        Registration registration = next(login);
        String[][] cases = {
                {"", "n@example.com", "9000011111", "pw", "Warning: Name cannot be empty."},
                {"Nina", "", "9000011111", "pw", "Warning: Email cannot be empty."},
                {"Nina", "n@example.com", "", "pw", "Warning: Mobile no cannot be empty."},
                {"Nina", "n@example.com", "90000", "pw", "Warning: Mobile no should be 10 digits."},
                {"Nina", "n@example.com", "9000011111", "", "Warning: Password cannot be empty."},
                {"Nina", "n@example.com", "9876543210", "pw", "Oops! Errors Found: This mobile number is already registered."}};
        for (String[] c : cases) {
            type(registration, R.id.name, c[0]);
            type(registration, R.id.email, c[1]);
            type(registration, R.id.mobile, c[2]);
            type(registration, R.id.password, c[3]);
            registration.findViewById(R.id.register).performClick();
            idle();
            assertEquals(c[4], alert());
        }
        type(registration, R.id.mobile, "9000011111");
        registration.findViewById(R.id.register).performClick();
        idle();
        Otp otp = next(registration);
        assertEquals("reg", session.getStrVal("optstat"));
        type(otp, R.id.passcode, session.getStrVal("otp"));
        otp.findViewById(R.id.button_otac).performClick();
        idle();
        assertTrue(next(otp) instanceof MainActivity);
        assertTrue(session.isLoggedIn());
        assertEquals("Nina", session.getUserDetails().get("name"));
    }

    @Test
    public void otpRefusesAWrongCodeAndResendsOnceEveryThreeMinutes() throws Exception {
        session.storeVal("mobile", "9876543210");
        session.storeVal("otp", "1234");
        session.storeVal("optstat", "reg");
        Otp otp = Robolectric.buildActivity(Otp.class).setup().get();
        type(otp, R.id.passcode, "4321");
        otp.findViewById(R.id.button_otac).performClick();
        assertEquals("Invalid OTP: Incorrect OTP.", alert());

        otp.findViewById(R.id.button_resend).performClick();
        idle();
        assertEquals("Verify Mobile: We have sent a verification code to 9876543210", alert());
        assertNotEquals("1234", session.getStrVal("otp"));
        otp.findViewById(R.id.button_resend).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Wait for 1"));

        // The resent code is the one the server checks.
        type(otp, R.id.passcode, session.getStrVal("otp"));
        otp.findViewById(R.id.button_otac).performClick();
        idle();
        assertTrue(next(otp) instanceof MainActivity);
    }

    @Test
    public void receivedCodeShowsInThePasscodeText() {
        session.storeVal("otp", "5678");
        Otp otp = Robolectric.buildActivity(Otp.class).setup().get();
        otp.recivedSms();
        assertEquals("5678", ((TextView) otp.findViewById(R.id.passcode_txt)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndSplashThenOpensLogin() throws Exception {
        session.createLoginSession(new JSONObject("{mobile:'9876543210',username:'u1001',name:'Asha Rao'}"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.logout).performClick();
        assertTrue(next(home) instanceof Login);
        assertFalse(session.isLoggedIn());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(next(splash) instanceof Login);
    }
}
