/*
 * Builds content uris under the provider's authority, each from fixed path names plus the pack
 * identifier and, for one sticker, its file name.
 */
package com.didi.createstickers.packs;

import android.net.Uri;

import com.didi.createstickers.StickerContentProvider;

/**
 * Names the content provider's uris, as the messaging app and Fresco open them.
 */
public class StickerUris {

    public static Uri getStickerUri(String identifier, String fileName) {
        return new Uri.Builder().scheme("content").authority(StickerContentProvider.AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS_ASSET).appendPath(identifier)
                .appendPath(fileName).build();
    }

    static Uri getMetadataUri() {
        return new Uri.Builder().scheme("content").authority(StickerContentProvider.AUTHORITY)
                .appendPath(StickerContentProvider.METADATA).build();
    }

    static Uri getStickerListUri(String identifier) {
        return new Uri.Builder().scheme("content").authority(StickerContentProvider.AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS).appendPath(identifier).build();
    }
}
