package com.dralerio.lagureggaeindonesia;

import android.widget.Toast;

final class Audio599744$19 implements Runnable {
    final Audio599744 owner;

    Audio599744$19(Audio599744 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast in place of any track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
