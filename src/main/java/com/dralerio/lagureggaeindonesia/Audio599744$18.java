package com.dralerio.lagureggaeindonesia;

/**
 * Fallback that fills the same fields as the track-info listener, using only the item's title and
 * description.
 */
final class Audio599744$18 implements Runnable {
    final Audio599744 owner;
    final AudioItem item;

    Audio599744$18(Audio599744 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // no track info arrived, so only the item's own metadata is shown
        owner.removeDialog(3);
        owner.hideTrackInfoProgressDialog();
        owner.resetTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Must run after the fields are set and before showDialog.
        owner.parseTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
