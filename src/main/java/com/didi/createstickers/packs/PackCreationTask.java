package com.didi.createstickers.packs;

import android.content.Context;
import android.view.View;

import com.didi.createstickers.StickerPack;

import java.util.ArrayList;

/**
 * Reloads the packs after one was added, through the same loading as StickerPackLoader.
 */
public class PackCreationTask extends StickerPackLoader {

    public interface PackLoadListener {
        void onPacksLoaded(ArrayList<StickerPack> packs);
    }

    public PackCreationTask(Context context, PackLoadListener listener, View progressView) {
        super(listener::onPacksLoaded, context, progressView);
    }
}
