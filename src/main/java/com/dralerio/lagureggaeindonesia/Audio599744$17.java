package com.dralerio.lagureggaeindonesia;

final class Audio599744$17 implements TrackInfoListener {
    final Audio599744 owner;
    final AudioItem item;

    Audio599744$17(Audio599744 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrack) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.hideTrackInfoProgressDialog();
        owner.trackInfoTitle = item.title;
        // A null track still opens the dialog, with empty artist, album and year.
        if (aTrack != null) {
            owner.trackInfoArtist = aTrack.artist;
            owner.trackInfoAlbum = aTrack.album;
            owner.trackInfoYear = aTrack.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields must be set before parseTrackInfo and showDialog, which build the dialog from
        // them.
        owner.parseTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoProgress();
        owner.showDialog(2);
    }
}
