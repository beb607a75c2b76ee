package com.dralerio.lagureggaeindonesia;

final class Audio599765$17 implements TrackMetaDataListener {
  final Audio599765 owner;

  final AudioItem item;

  Audio599765$17(final Audio599765 audio599765, final AudioItem audioItem) {
    owner = audio599765;

    item = audioItem;
  }

  @Override
  public final void onTrackMetaData(final TrackMetaData metaData) {
    owner.removeDialog(3);
    Audio599765.access$5300(owner);

    owner.trackInfoTitle = item.title;

    // Without metadata, artist, album and year are blank, but title and description still come
    // from the item.
    if (metaData != null) {
      owner.trackInfoArtist = metaData.artist;
      owner.trackInfoAlbum = metaData.album;
      owner.trackInfoYear = metaData.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    // The shoutcast field is always cleared for a track, even when metadata is present.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio599765.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio599765.access$5500(owner);
    owner.showDialog(2);

    return;
  }
}
