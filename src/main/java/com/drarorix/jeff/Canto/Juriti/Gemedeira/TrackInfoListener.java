package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Callback of a tag-reading task; the TrackInfo is null when the track's tags could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
