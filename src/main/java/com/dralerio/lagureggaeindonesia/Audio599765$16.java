package com.dralerio.lagureggaeindonesia;

final class Audio599765$16 implements IcyMetaDataReader.Listener {
  final Audio599765 owner;

  final AudioItem item;

  Audio599765$16(final Audio599765 audio599765, final AudioItem audioItem) {
    owner = audio599765;

    item = audioItem;
  }

  @Override
  public final void onMetaData(final IcyMetaData icymetaData) {
    Audio599765.access$3300(owner, item, icymetaData);
    return;
  }

  @Override
  public final void onMetaDataError(final String metaData, int metadataType) {
    // Only error types -3 and -1 keep the raw text in lastBadHtml; other types are dropped.
    if ((metadataType == -3) || (metadataType == -1)) {
      owner.lastBadHtml = metaData;
    }

    return;
  }
}
