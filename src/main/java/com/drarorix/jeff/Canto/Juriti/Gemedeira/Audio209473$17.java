package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209473$17 implements TrackInfoListener {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209473$17(Audio209474 audio, AudioItem audioitem) {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before opening dialog 2 with the fields filled. A null trackinfo leaves
        // artist, album and year empty, and the shoutcast text is always cleared.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
