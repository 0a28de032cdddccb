/*
 * Fills one list row per ride with its distance, booking time, shortened endpoints, driver name,
 * mobile, fare and a status label. Each getView call makes a fresh SessionManager and sets three
 * click handlers that call back into the hosting Rides activity: open the map, call the driver,
 * and cancel by sending status "5". The map handler also writes the route and status into shared
 * preferences after mapview returns.
 */
package com.rallevo.cabuser.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallevo.cabuser.Constructors.Noti;
import com.rallevo.cabuser.R;
import com.rallevo.cabuser.RideMap;
import com.rallevo.cabuser.Rides;
import com.rallevo.cabuser.common.SessionManager;

import java.net.URL;
import java.util.ArrayList;

public class Rides_adapter extends ArrayAdapter<Noti> {
    /**
     * Kept so the click handlers can cast it to Rides, so the adapter must be built with a Rides
     * activity or any click throws ClassCastException.
     */
    Context con;

    public Rides_adapter(Context context, ArrayList<Noti> rides) {
        super(context, R.layout.ride_short, rides);
        con = context;
    }

    /**
     * Reassigned on every getView call, and the handlers read this field when clicked, so they use
     * the latest instance. All instances open the same preferences file.
     */
    private SessionManager session;

    private static class ViewHolder {
        URL imageURL;
        Bitmap bitmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        session = new SessionManager(con);
        // Get the data item for this position
        Noti ride = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row its layout parameters while
            // leaving the list to add the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ride_short, parent, false);

        }
        // Any exception here, such as a null field, is only logged. The row is then returned
        // partly filled and without new click handlers.
        try {
            TextView appoxdistance = (TextView) convertView.findViewById(R.id.distance);
            TextView time = (TextView) convertView.findViewById(R.id.booktime);
            TextView fromloc = (TextView) convertView.findViewById(R.id.startpoint);
            TextView toloc = (TextView) convertView.findViewById(R.id.endpoint);
            TextView customername = (TextView) convertView.findViewById(R.id.driver);
            TextView reject = (TextView) convertView.findViewById(R.id.cancel_ride);
            TextView map = (TextView) convertView.findViewById(R.id.view_map);
            TextView mobileno = (TextView) convertView.findViewById(R.id.driver_mobile);
            TextView status = (TextView) convertView.findViewById(R.id.ride_status);
            TextView price = (TextView) convertView.findViewById(R.id.price);

            final String start_lat, start_lon, end_lat, end_lon;
            final int ride_status;
            // For a String argument valueOf returns the text "null" when the field is null instead
            // of throwing, so a missing coordinate reaches mapview as that text.
            start_lat = String.valueOf(ride.frm_lat);
            start_lon = String.valueOf(ride.frm_lon);
            end_lat = String.valueOf(ride.to_lat);
            end_lon = String.valueOf(ride.to_lon);

            appoxdistance.setText(ride.appoxdistance);
            time.setText(ride.time);
            // The perkm value is what the row shows as the price.
            price.setText(String.valueOf(ride.perkm));

            String locfrom = ride.fromloc, locto = ride.toloc;
            // Long addresses are cut to their first 30 characters plus "..", so a 45-character
            // address shows as 32 characters. A null address throws here.
            if(locfrom.length() > 30) {
                locfrom = locfrom.substring(0, 30)+"..";
            }
            if(locto.length() > 30) {
                locto = locto.substring(0, 30)+"..";
            }
            fromloc.setText(locfrom);
            toloc.setText(locto);
            customername.setText(ride.customername);

            // A null id throws here, before any click handler is set.
            final String rideid = ride.id.toString();

            // The result is discarded; the call only throws when mobileno is null, which skips the
            // handlers below.
            ride.mobileno.toString();
            mobileno.setText(ride.mobileno);

            // Status codes 0 to 6 choose the label and whether cancel and price show. Any other
            // value, a status that is no number among them, changes none of them, so a recycled
            // row keeps its earlier state.
            ride_status = ride.status.matches("-?\\d+") ? Integer.parseInt(ride.status) : -1;
            Log.d("status", String.valueOf(ride_status));
            // Codes 0 and 1 show the cancel button and hide the price, 2 and 3 hide both, and 4 to
            // 6 hide cancel and show the price.
            if (ride_status == 0) {
                status.setText("Advance Booking");
                reject.setVisibility(View.VISIBLE);
                price.setVisibility(View.GONE);
            } else if (ride_status == 1) {

                status.setText("Waiting for Confirmation");
                reject.setVisibility(View.VISIBLE);
                price.setVisibility(View.GONE);

            } else if (ride_status == 2) {

                status.setText("Your Ride is on the Way");
                reject.setVisibility(View.GONE);
                price.setVisibility(View.GONE);

            } else if (ride_status == 3) {

                status.setText("On Trip");
                reject.setVisibility(View.GONE);
                price.setVisibility(View.GONE);

            } else if (ride_status == 4) {

                status.setText("Ride Completed");
                reject.setVisibility(View.GONE);
                price.setVisibility(View.VISIBLE);

            } else if (ride_status == 5) {

                status.setText("Ride Cancelled by You");
                reject.setVisibility(View.GONE);
                price.setVisibility(View.VISIBLE);

            } else if (ride_status == 6) {

                status.setText("Ride Cancelled by Driver");
                reject.setVisibility(View.GONE);
                price.setVisibility(View.VISIBLE);

            }

            // The activity's mapview stores the route and opens RideMap once; the route endpoints
            // and status are then stored here too. "startRouting" is stored as "1" on every click.
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Rides) con).mapview(start_lat, start_lon, end_lat, end_lon, rideid);
                    // These writes run only after mapview returns, so a failure inside mapview
                    // leaves the stored route unchanged.
                    session.storeVal("start_lat", start_lat);
                    session.storeVal("start_lon", start_lon);
                    session.storeVal("end_lat", end_lat);
                    session.storeVal("end_lon", end_lon);
                    session.storeVal("ride_status", String.valueOf(ride_status));
                    session.storeVal("startRouting", "1");
                }
            });

            mobileno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Rides) con).callphone(ride.mobileno);
                }
            });

            // The "5" sent on cancel is the code this adapter labels "Ride Cancelled by You".
            reject.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    ((Rides)con).changestatus(rideid, "5");
                }
            });

        } catch (Exception e) {
            Log.d("error", e.toString());
        }
        // The same view comes back even after a caught exception, so a recycled row can still show
        // its earlier ride's values and handlers.
        return convertView;
    }

}
