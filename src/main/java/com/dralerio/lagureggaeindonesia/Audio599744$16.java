package com.dralerio.lagureggaeindonesia;

final class Audio599744$16 implements MetadataFetcher.Listener {
    final Audio599744 owner;
    final AudioItem item;

    Audio599744$16(Audio599744 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(Metadata aM) {
        owner.showMetadata(item, aM);
    }

    @Override
    public final void onError(String badData, int aError) {
        // Only error codes -3 and -1 keep the offending data on the owner. Other errors are
        // ignored.
        if (aError == -3 || aError == -1) owner.lastBadHtml = badData;
    }
}
