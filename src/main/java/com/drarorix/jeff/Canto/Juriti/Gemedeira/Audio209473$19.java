package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.widget.Toast;

final class Audio209473$19 implements Runnable {
    final Audio209474 owner;
    
    Audio209473$19(Audio209474 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast instead.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
