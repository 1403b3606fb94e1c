package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209474_TrackInfoListener implements TrackInfoListener {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209474_TrackInfoListener(Audio209474 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes the getting-info dialog before opening the track-info dialog with the fields
        // filled. A null trackInfo leaves artist, album and year empty, and the shoutcast text is
        // always cleared.
        owner.removeDialog(Audio209474.GETTING_TRACK_INFO_DIALOG_ID);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
