/*
 * A Runnable that swaps the getting-info dialog for the track-info dialog on the owner. The dialog
 * is filled only with the item's title and description, and the artist, album, year and shoutcast
 * fields are left blank.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209474_ShowItemInfo implements Runnable {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209474_ShowItemInfo(Audio209474 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio209474.GETTING_TRACK_INFO_DIALOG_ID);
        owner.resetTrackInfo();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio209474.TRACK_INFO_DIALOG_ID);
    }
}
