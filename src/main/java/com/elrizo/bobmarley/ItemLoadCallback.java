package com.elrizo.bobmarley;

final class ItemLoadCallback implements TrackInfoLoader.LoadCallback {
    private final AudioItem item;

    private final AudioPlayerActivity owner;

    ItemLoadCallback(AudioPlayerActivity caller, AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        AudioPlayerActivity.handleLoadResult(owner, item, result);
    }

    @Override
    public void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message on the owner; every other code is dropped.
        switch (code) {
            case -3:
            case -1:
                owner.trackInfoError = message;
                break;
            default:
                // nothing
        }
    }
}
