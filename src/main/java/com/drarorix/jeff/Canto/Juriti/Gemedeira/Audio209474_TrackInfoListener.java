package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209474_TrackInfoListener implements TrackInfoListener {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209474_TrackInfoListener(Audio209474 audio, AudioItem audioitem) {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes the getting-info dialog before opening the track-info dialog with the fields
        // filled. A null trackinfo leaves artist, album and year empty, and the shoutcast text is
        // always cleared.
        owner.removeDialog(Audio209474.GETTING_TRACK_INFO_DIALOG_ID);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(Audio209474.TRACK_INFO_DIALOG_ID);
    }
}
