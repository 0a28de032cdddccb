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

/**
 * Row adapter for the ride list; each Noti becomes one ride_short row. The context passed in must
 * be a Rides activity, because both click handlers cast it to Rides.
 */
public class Rides_adapter extends ArrayAdapter<Noti> {
    Context con;

    public Rides_adapter(Context context, ArrayList<Noti> users) {
        super(context, R.layout.ride_short, users);
        con = context;
    }

    private SessionManager session;

    private static class ViewHolder {
        URL imageURL;
        Bitmap bitmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final ViewHolder viewHolder = new ViewHolder();
        session = new SessionManager(con);
        // Get the data item for this position
        Noti user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Recycled rows are not inflated again, so every field set below must be set for each
            // position, or the previous row's value stays visible.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ride_short, parent, false);

        } else {
            final ViewHolder vholder = (ViewHolder) convertView.getTag();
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

            final String str_l, str_lo, des_l, des_lo;
            final int ride_status;
            str_l = String.valueOf(user.frm_lat);
            str_lo = String.valueOf(user.frm_lon);
            des_l = String.valueOf(user.to_lat);
            des_lo = String.valueOf(user.to_lon);

            appoxdistance.setText(user.appoxdistance);
            time.setText(user.time);
            price.setText(String.valueOf(user.perkm));

            String locfrom = user.fromloc, locto = user.toloc;
            // Addresses longer than 30 characters are cut to 30 plus "..", so a 45-character
            // address shows as 32 characters. An address of exactly 30 is kept as is.
            if(locfrom.length() > 30) {
                locfrom = locfrom.substring(0, 30)+"..";
            }
            if(locto.length() > 30) {
                locto = locto.substring(0, 30)+"..";
            }
            fromloc.setText(locfrom);
            toloc.setText(locto);
            customername.setText(user.customername);

            final String rideid = user.id.toString();

            user.mobileno.toString();
            mobileno.setText(user.mobileno);

            // Status codes 0 to 6 choose the label and whether cancel and price show. Any other
            // value, a status that is no number among them, changes none of them, so a recycled
            // row keeps its earlier state.
            ride_status = user.status.matches("-?\\d+") ? Integer.parseInt(user.status) : -1;
            Log.d("status", String.valueOf(ride_status));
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
                    ((Rides) con).mapview(str_l, str_lo, des_l, des_lo, rideid);
                    session.storeVal("start_lat", str_l);
                    session.storeVal("start_lon", str_lo);
                    session.storeVal("end_lat", des_l);
                    session.storeVal("end_lon", des_lo);
                    session.storeVal("ride_status", String.valueOf(ride_status));
                    session.storeVal("startRouting", "1");
                }
            });

            mobileno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Rides) con).callphone(user.mobileno);
                }
            });

            // Cancelling sends status "5", which is the code shown here as "Ride Cancelled by
            // You".
            reject.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    ((Rides)con).changestatus(rideid, "5");
                }
            });

        } catch (Exception e) {
            Log.d("error", e.toString());
        }
        return convertView;
    }

}
