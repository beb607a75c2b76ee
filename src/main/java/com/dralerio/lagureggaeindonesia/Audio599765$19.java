package com.dralerio.lagureggaeindonesia;

import android.widget.Toast;

final class Audio599765$19 implements Runnable {
  final Audio599765 owner;

  Audio599765$19(final Audio599765 audio599765) {
    owner = audio599765;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The third argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();

    return;
  }
}
