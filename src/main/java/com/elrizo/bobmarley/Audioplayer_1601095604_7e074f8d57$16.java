package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57$16 implements AudioInfoLoader.LoadCallback {
    final Audioplayer_1601095604_7e074f8d57 activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57$16(Audioplayer_1601095604_7e074f8d57 activity,
                                                                AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.handleLoadResult(this.item, result);
    }

    @Override
    public final void onStatus(String format, int code) {
        // Only codes -3 and -1 record the format on the activity; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            activity.errorFormat = format;
        }
    }
}
