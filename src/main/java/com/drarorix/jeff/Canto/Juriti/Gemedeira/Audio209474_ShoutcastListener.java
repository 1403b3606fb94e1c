/*
 * Passes the result of a Shoutcast metadata fetch for one track back to the Audio209474 screen
 * that started it. Info goes to showTrackInfo together with the item captured at construction, and
 * some error codes leave the error text in the screen's lastBadHtml.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209474_ShoutcastListener implements ShoutcastMetadataTask.Listener {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209474_ShoutcastListener(Audio209474 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. All other error codes are ignored.
        switch (code) { 
            default: {
                break;
            }
            case -3:
            case -1: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
