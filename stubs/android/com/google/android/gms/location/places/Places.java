// Stand-in for Google Play services' Places entry points, which no registry here serves.
package com.google.android.gms.location.places;

public class Places {
    public static final Object GEO_DATA_API = "Places.GEO_DATA_API";
    public static final Object PLACE_DETECTION_API = "Places.PLACE_DETECTION_API";
}
