package com.drarorix.jeff.Canto.Juriti.Gemedeira;

final class Audio209474_ShoutcastListener implements ShoutcastMetadataTask.Listener {
    final Audio209474 owner;
    final AudioItem item;
    
    Audio209474_ShoutcastListener(Audio209474 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. All other error codes are ignored.
        switch (i) { 
            default: {
                break;
            }
            case -3:
            case -1: {
                owner.lastBadHtml = s;
                break;
            }
        }
    }
}
