package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Tag values read for a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
