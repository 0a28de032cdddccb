package com.rallevo.cabuser.Constructors;

/**
 * Plain holder for one ride. Every value is kept as text, including coordinates and status; the
 * adapter treats a status that is no number as an unknown code.
 */
public class Noti {
    public String id;
    public String appoxdistance;
    public String time;
    public String fromloc;
    public String toloc;
    public String customername;
    public String mobileno;
    public String frm_lat;
    public String frm_lon;
    public String to_lat;
    public String to_lon;
    public String status;
    public String perkm;

    /**
     * Argument order differs from field order: id comes sixth, after customername. Positional
     * calls must follow this list.
     */
    public Noti(String appoxdistance, String time, String fromloc, String toloc, String customername, String id, String mobileno, String frm_lat, String frm_lon, String to_lat, String to_lon, String status, String perkm) {
        this.appoxdistance = appoxdistance;
        this.time = time;
        this.fromloc = fromloc;
        this.toloc = toloc;
        this.customername = customername;
        this.id = id;
        this.mobileno = mobileno;
        this.frm_lat = frm_lat;
        this.frm_lon = frm_lon;
        this.to_lat = to_lat;
        this.to_lon = to_lon;
        this.status = status;
        this.perkm = perkm;
    }
}
