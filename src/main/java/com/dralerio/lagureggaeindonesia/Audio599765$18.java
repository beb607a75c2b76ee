package com.dralerio.lagureggaeindonesia;

final class Audio599765$18 implements Runnable {
  final Audio599765 owner;

  final AudioItem item;

  Audio599765$18(final Audio599765 audio599765, final AudioItem audioItem) {
    owner = audio599765;

    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio599765.access$5300(owner);
    Audio599765.access$5500(owner);

    // This is the fallback with no metadata: only the item's title and description. access$5500
    // runs before the fields are filled, unlike in $17.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio599765.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);

    return;
  }
}
