package com.elrizo.bobmarley;

final class ItemLoadCallback implements AudioItemLoader.LoadCallback {
    private final AudioItem item;

    private final AudioplayerActivity owner;

    ItemLoadCallback(AudioplayerActivity caller, AudioItem item) {
        this.owner = caller;
        this.item = item;
    }

    @Override
    public void onResult(LoadResult result) {
        owner.onItemLoaded(item, result);
    }

    @Override
    public void onError(String key, int code) {
        // Only codes -3 and -1 record the key on the owner; every other code is dropped.
        switch (code) {
            case -3:
            case -1:
                owner.lastErrorKey = key;
                break;
            default:
                // nothing
        }
    }
}
