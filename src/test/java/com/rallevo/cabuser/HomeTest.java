/*
 * Drives the logged-in rider's screens under Robolectric against the ApiServer that ApiTest
 * starts, checking what each screen shows, what it stores in the session and what it opens next.
 * Each test begins from a session logged in as u1001. Helpers read the newest dialog as "title:
 * message", press its neutral button, build the screen an activity started from the recorded
 * intent, and pick items from Metro's list dialogs. idle() follows each action that waits on the
 * server, so its result is delivered before the asserts.
 */
package com.rallevo.cabuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallevo.cabuser.Adapters.Rides_adapter;
import com.rallevo.cabuser.Constructors.Noti;
import com.rallevo.cabuser.common.SessionManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 6 to 15, the logged-in rider's: home, places, rides, metro, push and the profile. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ApiTest {
    /**
     * Built on the application, the session instance below sees what the activities store through
     * their own SessionManager; the asserts on type, pick and optstat rely on this.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    @Before
    public void logIn() throws Exception {
        // The JSON carries no email, so the email is stored separately for the profile screen to
        // show.
        session.createLoginSession(new JSONObject("{mobile:'9876543210',username:'u1001',name:'Asha Rao'}"));
        session.storeVal("email", "asha.rao@example.com");
    }

    private static String alert() {
        // Reads the latest dialog, e.g. "Warning: Mobile no cannot be empty."; alertTitle is the
        // title view of the support AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /**
     * Idling after the click lets whatever the button's listener posts run before the test looks
     * for the next screen.
     */
    private static void okAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    private static String text(Object parent, int id) {
        // Takes an activity or a view, so list rows and dialog content can be read the same way as
        // screens.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The screen the activity opened next, started from its intent; null where it opened none. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity activity) throws Exception {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // returns the next start or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup() runs create, start and resume with the started intent, so the new screen reads
        // the session as it would when opened.
        return intent == null ? null : Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static View row(Rides rides, int position) {
        ListView list = (ListView) rides.findViewById(R.id.exer);
        // A null convertView means no earlier row is reused, so each call reflects the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the list dialog of a Metro field and picks an item. */
    private static void pick(Metro metro, int field, int index) {
        metro.findViewById(field).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item callback directly, as a tap on that index would; an empty View
        // is passed as the item view.
        dialog.onItemSelected(dialog, new View(metro), index, dialog.getItems().get(index), false);
        idle();
    }

    @Test
    public void homeShowsTheRiderAndThePlacesAndOpensEachScreen() throws Exception {
        // Stored before the screen is built, so the first onResume already shows it.
        session.storeVal("pick", "City Mall");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertEquals("Asha Rao", text(home, R.id.name));
        assertEquals("City Mall", text(home, R.id.pick));
        home.findViewById(R.id.drp).performClick();
        assertEquals("drp", session.getStrVal("type"));
        // A place-field click opens LocationSearch without finishing home, so the same activity is
        // used again below.
        assertTrue(next(home) instanceof LocationSearch);
        session.storeVal("drp", "Tech Park");
        // pause and resume run onResume again, which reads the newly stored drop place.
        controller.pause().resume();
        assertEquals("Tech Park", text(home, R.id.drp));
        home.findViewById(R.id.pick).performClick();
        assertEquals("pick", session.getStrVal("type"));
        assertTrue(next(home) instanceof LocationSearch);

        int[] buttons = {R.id.rides, R.id.metro, R.id.profile};
        Class<?>[] screens = {Rides.class, Metro.class, profile_upadte.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new home for each button, because each of these clicks finishes the activity
            // clicked.
            home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], next(home).getClass());
        }

        session.logoutUser();
        // Only create() runs: with no login, onCreate finishes the activity, and Login is expected
        // as the next screen.
        home = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(next(home) instanceof Login);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aPlaceIsChosenFromTheRecentListOrFoundBySearch() throws Exception {
        // Stored oldest first; the screen lists them newest first, so slot 1 is Newest, slot 2
        // Newer and slot 3 Old.
        JSONArray recent = new JSONArray();
        for (String name : Arrays.asList("Oldest", "Old", "Newer", "Newest")) {
            recent.put(new JSONObject().put("location", name).put("address", name + " Road").put("latitude", 1.5).put("longitude", 2.5));
        }
        session.storeVal("recent_locations", recent.toString());
        session.storeVal("type", "pick");
        LocationSearch search = Robolectric.buildActivity(LocationSearch.class).setup().get();
        assertEquals("Newest", text(search, R.id.location1));
        assertEquals("Newer Road", text(search, R.id.address2));
        assertEquals("Old", text(search, R.id.location3));
        search.findViewById(R.id.lst2).performClick();
        // The picked place goes under the stored type, pick, and its latitude under pck_latitude.
        assertEquals("Newer", session.getStrVal("pick"));
        assertEquals("1.5", session.getStrVal("pck_latitude"));
        assertTrue(search.isFinishing());

        session.storeVal("type", "drp");
        search = Robolectric.buildActivity(LocationSearch.class).setup().get();
        ViewGroup field = (ViewGroup) search.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        TextView query = (TextView) field.getChildAt(0);
        assertEquals("Enter Location", query.getHint().toString());
        // A query with no match leaves the screen open; MALL then resolves to an address, saved
        // under drp and drp_longitude.
        query.setText("nowhere");
        field.findViewById(R.id.place_autocomplete_search_button).performClick();
        assertFalse(search.isFinishing());
        query.setText("MALL");
        field.findViewById(R.id.place_autocomplete_search_button).performClick();
        assertEquals("12 MG Road, Bengaluru", session.getStrVal("drp"));
        assertEquals("77.605", session.getStrVal("drp_longitude"));
        assertTrue(search.isFinishing());
        // A new search screen lists the chosen address first among the recent places.
        search = Robolectric.buildActivity(LocationSearch.class).setup().get();
        assertEquals("12 MG Road, Bengaluru", text(search, R.id.location1));
    }

    @Test
    public void ridesShowEachRideWithItsStatusCutAddressesAndPrice() throws Exception {
        Rides rides = Robolectric.buildActivity(Rides.class).setup().get();
        // u1001 has five rides; rows are indexed from 0.
        assertEquals(5, ((ListView) rides.findViewById(R.id.exer)).getAdapter().getCount());
        // A ride waiting for confirmation can be cancelled and has no price yet; a completed one
        // shows its price and no cancel.
        View waiting = row(rides, 1);
        assertEquals("Waiting for Confirmation", text(waiting, R.id.ride_status));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.cancel_ride).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.price).getVisibility());
        View ended = row(rides, 3);
        assertEquals("Ride Completed", text(ended, R.id.ride_status));
        assertEquals("245", text(ended, R.id.price));
        assertEquals(View.VISIBLE, ended.findViewById(R.id.price).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.cancel_ride).getVisibility());
        // A long start address is cut short and ends in " ..".
        assertEquals("No. 42, 3rd Cross, Outer Ring ..", text(row(rides, 4), R.id.startpoint));
        assertEquals(View.GONE, rides.findViewById(R.id.fil).getVisibility());

        // The fil view is hidden for u1001's rides and shown after switching the username to
        // u1003.
        session.storeVal("username", "u1003");
        rides = Robolectric.buildActivity(Rides.class).setup().get();
        assertEquals(View.VISIBLE, rides.findViewById(R.id.fil).getVisibility());
    }

    @Test
    public void cancelAsksAReasonThenCancelsOrShowsTheRefusal() throws Exception {
        Rides rides = Robolectric.buildActivity(Rides.class).setup().get();
        // A recycled row showing a ride whose status is no number cancels that ride.
        ListView list = (ListView) rides.findViewById(R.id.exer);
        ((Rides_adapter) list.getAdapter()).add(new Noti("2 km", "", "A", "B", "Ravi Kumar", "506", "9000000001", "1", "2", "3", "4", "null", "0"));
        // Row 0's view is reused for position 5, and the dialog must show the newly bound ride,
        // 506, not row 0's 501.
        list.getAdapter().getView(5, row(rides, 0), list).findViewById(R.id.cancel_ride).performClick();
        Dialog reject = ShadowDialog.getLatestDialog();
        assertEquals("506", text(reject.findViewById(android.R.id.content), R.id.rideid));
        // The same reject dialog is reused, and its ride id follows the row clicked last.
        row(rides, 0).findViewById(R.id.cancel_ride).performClick();
        assertEquals("501", text(reject.findViewById(android.R.id.content), R.id.rideid));
        // An empty reason is refused before any request is sent.
        reject.findViewById(R.id.submit).performClick();
        assertEquals("Error: Reject reason cannot be empty..!!", alert());
        ((TextView) reject.findViewById(R.id.edtreason)).setText("Plans changed");
        reject.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Information: Rides cancelled sucessfully", alert());
        okAlert();
        // After the confirmation's OK, the rides screen opens a new home.
        assertTrue(next(rides) instanceof MainActivity);

        rides = Robolectric.buildActivity(Rides.class).setup().get();
        // The server now reports ride 501 as cancelled by the rider.
        assertEquals("Ride Cancelled by You", text(row(rides, 0), R.id.ride_status));
        // changestatus("503", "5") also opens the reject dialog; the server refuses this cancel.
        rides.changestatus("503", "5");
        reject = ShadowDialog.getLatestDialog();
        ((TextView) reject.findViewById(R.id.edtreason)).setText("Late");
        reject.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Warning: This ride can no longer be cancelled.", alert());
        // With the server stopped the request fails, and the screen shows its connection warning
        // instead.
        api.stop();
        reject.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Warning: Please check your internet connection..!!", alert());
    }

    @Test
    public void mapOpensTheRouteOnceAndTheDriversMobileOpensTheDialer() throws Exception {
        Rides rides = Robolectric.buildActivity(Rides.class).setup().get();
        row(rides, 1).findViewById(R.id.view_map).performClick();
        RideMap map = next(rides);
        // The map opens once: no second start is queued.
        assertNull(shadowOf(rides).getNextStartedActivity());
        // The ride's id and status are stored before RideMap opens, and RideMap shows the route's
        // stored coordinates.
        assertEquals("502", session.getStrVal("bookingrideid"));
        assertEquals("1", session.getStrVal("ride_status"));
        assertEquals("Start: 12.9352, 77.6245", text(map, R.id.start));
        assertEquals("End: 12.9116, 77.6474", text(map, R.id.end));

        rides = Robolectric.buildActivity(Rides.class).setup().get();
        row(rides, 2).findViewById(R.id.driver_mobile).performClick();
        // The driver's mobile starts the dialer with a tel: URI rather than placing a call.
        Intent dial = shadowOf(rides).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000003", dial.getDataString());
    }

    @Test
    public void statusUpdateAssignsADriver() throws Exception {
        Rides rides = Robolectric.buildActivity(Rides.class).setup().get();
        // Status 2 on ride 501 brings the driver-assigned alert, and a reloaded list shows that
        // ride as on the way.
        rides.changestatus("501", "2");
        idle();
        assertEquals("Information: Driver assigned sucessfully..!", alert());
        rides = Robolectric.buildActivity(Rides.class).setup().get();
        assertEquals("Your Ride is on the Way", text(row(rides, 0), R.id.ride_status));
    }

    @Test
    public void metroBooksFreeSeatsAndRefusesWhatIsMissing() throws Exception {
        Metro metro = Robolectric.buildActivity(Metro.class).setup().get();
        // With nothing chosen, the seats check comes before the location check.
        metro.findViewById(R.id.sub).performClick();
        assertEquals("Oops error found: Seats are not available for the selected metro route..!!", alert());
        // Picking a time fills in the free seats, after which the missing location is reported.
        pick(metro, R.id.time, 0);
        assertEquals("4", text(metro, R.id.seats));
        metro.findViewById(R.id.sub).performClick();
        assertEquals("Oops error found: Select location", alert());
        pick(metro, R.id.loc, 1);
        assertEquals("Airport Terminal", text(metro, R.id.loc));
        // Another time on Airport Terminal shows 2 free seats.
        pick(metro, R.id.time, 1);
        assertEquals("12:00", text(metro, R.id.time));
        assertEquals("2", text(metro, R.id.seats));
        metro.findViewById(R.id.sub).performClick();
        assertEquals("Oops error found: Select seats", alert());
        pick(metro, R.id.selseats, 1);
        // The seat list runs from 1 up to the free count, here 1 and 2; index 1 books 2 seats.
        assertEquals(Arrays.asList("1", "2"), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
        metro.findViewById(R.id.sub).performClick();
        idle();
        assertEquals("Information: Request for Metro ride has been posted sucessfully..!", alert());
        okAlert();
        assertTrue(next(metro) instanceof MainActivity);

        metro = Robolectric.buildActivity(Metro.class).setup().get();
        pick(metro, R.id.loc, 1);
        pick(metro, R.id.time, 1);
        // After 2 seats are booked, the same route and time show none left.
        assertEquals("0", text(metro, R.id.seats));

        // Back again, the times are the first route's while the seats come from the route chosen last.
        metro = Robolectric.buildActivity(Metro.class).setup().get();
        pick(metro, R.id.time, 2);
        pick(metro, R.id.time, 2);
        metro.findViewById(R.id.sub).performClick();
        assertEquals("Oops error found: Seats are not available for the selected metro route..!!", alert());
    }

    @Test
    public void aPushPostsTheCabBookingNotificationAndOtherTypesPostNothing() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("result", "Your cab is on the way").putExtra("time", "10:30");
        // A deleted_messages push still reaches the service through the receiver but must post
        // nothing.
        app.sendBroadcast(new Intent(push).putExtra("message_type", "deleted_messages"));
        idle();
        Intent deleted = shadowOf(app).getNextStartedService();
        // Robolectric does not run the started service by itself, so the test creates it and calls
        // onHandleIntent with the started intent.
        Robolectric.buildService(GcmIntentService.class, deleted).create().get().onHandleIntent(deleted);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Even with nothing posted, the wake lock taken by the receiver must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.sendBroadcast(push);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // startWakefulService holds the wake lock until the service completes the intent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cab Booking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cab is on the way", notification.extras.getString(Notification.EXTRA_TEXT));
        // The subtext is "Posted on " followed by the push's time extra.
        assertEquals("Posted on 10:30", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void profileChangesTheMobileThroughTheCode() throws Exception {
        profile_upadte profile = Robolectric.buildActivity(profile_upadte.class).setup().get();
        assertEquals("Asha Rao", text(profile, R.id.name));
        assertEquals("asha.rao@example.com", text(profile, R.id.email));
        assertEquals("9876543210", text(profile, R.id.mobile));
        // Each case sets the field, clicks and reads the alert; the third number passes the local
        // checks and is refused by the server.
        String[][] cases = {
                {"", "Warning: Mobile no cannot be empty."},
                {"95555", "Warning: Mobile no should be 10 digits."},
                {"9123456780", "Oops! Errors Found: This mobile number is already registered."}};
        for (String[] c : cases) {
            ((TextView) profile.findViewById(R.id.newmobile)).setText(c[0]);
            profile.findViewById(R.id.change).performClick();
            idle();
            assertEquals(c[1], alert());
        }
        ((TextView) profile.findViewById(R.id.newmobile)).setText("9555512345");
        profile.findViewById(R.id.change).performClick();
        idle();
        // A valid number opens Otp and marks the code as one for a mobile change.
        Otp otp = next(profile);
        assertEquals("mobile", session.getStrVal("optstat"));
        ((TextView) otp.findViewById(R.id.passcode)).setText(session.getStrVal("otp"));
        otp.findViewById(R.id.button_otac).performClick();
        idle();
        assertEquals("Information: Mobileno changed sucessfully..!", alert());
        okAlert();
        // After OK, the profile screen opens again and shows the new mobile.
        assertEquals("9555512345", text(next(otp), R.id.mobile));
    }
}
