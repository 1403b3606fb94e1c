package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209473$18 implements Runnable {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209473$18(Audio209474 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the view is refreshed before the fields are set. Only title and description come
        // from the item; everything else is empty.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
