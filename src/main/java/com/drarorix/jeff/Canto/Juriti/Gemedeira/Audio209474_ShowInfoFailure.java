package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.widget.Toast;

final class Audio209474_ShowInfoFailure implements Runnable {
    final Audio209474 owner;
    
    Audio209474_ShowInfoFailure(Audio209474 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        // Failure path: closes the getting-info dialog and shows a long toast instead.
        owner.removeDialog(Audio209474.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
