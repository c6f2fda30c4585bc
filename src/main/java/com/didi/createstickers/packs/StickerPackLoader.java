/*
 * Queries the sticker content provider for every pack row, then queries it once more per pack for
 * that pack's stickers, building StickerPack and Sticker objects from named columns. As an
 * AsyncTask it runs that work in doInBackground. The progress view is shown before the load and
 * hidden after it on the main thread, just before the listener gets the list. The static
 * loadStickerPacks does no threading of its own.
 */
package com.didi.createstickers.packs;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.didi.createstickers.Sticker;
import com.didi.createstickers.StickerContentProvider;
import com.didi.createstickers.StickerPack;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the packs and their stickers through the sticker content provider, off the main thread,
 * and hands them to the listener. The optional view is shown while loading.
 */
public class StickerPackLoader extends AsyncTask<Void, Void, ArrayList<StickerPack>> {

    public interface OnPacksLoadedListener {
        void onLoaded(ArrayList<StickerPack> packs);
    }

    private final OnPacksLoadedListener listener;
    @SuppressLint("StaticFieldLeak")
    private final Context context;
    @SuppressLint("StaticFieldLeak")
    private final View progressView;

    public StickerPackLoader(OnPacksLoadedListener listener, Context context, View progressView) {
        this.listener = listener;
        // Only the application context is kept, so the task holds no reference to the calling
        // activity while it runs.
        this.context = context.getApplicationContext();
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ArrayList<StickerPack> doInBackground(Void... voids) {
        return loadStickerPacks(context);
    }

    @Override
    protected void onPostExecute(ArrayList<StickerPack> packs) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        listener.onLoaded(packs);
    }

    static ArrayList<StickerPack> loadStickerPacks(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<StickerPack> packs = new ArrayList<>();
        // A null cursor is treated as no rows, giving an empty list; try-with-resources closes the
        // cursor even if building a pack throws.
        try (Cursor cursor = resolver.query(StickerUris.getMetadataUri(), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Every column is looked up by name with getColumnIndexOrThrow, so a missing
                // column throws IllegalArgumentException out of the load; the animated flag is
                // true only for the value 1.
                StickerPack pack = new StickerPack(
                        string(cursor, StickerContentProvider.STICKER_PACK_IDENTIFIER_IN_QUERY),
                        string(cursor, StickerContentProvider.STICKER_PACK_NAME_IN_QUERY),
                        string(cursor, StickerContentProvider.STICKER_PACK_PUBLISHER_IN_QUERY),
                        string(cursor, StickerContentProvider.STICKER_PACK_ICON_IN_QUERY),
                        string(cursor, StickerContentProvider.PUBLISHER_EMAIL),
                        string(cursor, StickerContentProvider.PUBLISHER_WEBSITE),
                        string(cursor, StickerContentProvider.PRIVACY_POLICY_WEBSITE),
                        string(cursor, StickerContentProvider.LICENSE_AGREEMENT_WEBSITE),
                        string(cursor, StickerContentProvider.IMAGE_DATA_VERSION),
                        cursor.getInt(cursor.getColumnIndexOrThrow(StickerContentProvider.ANIMATED_STICKER_PACK)) == 1);
                pack.setPlayStoreUrl(string(cursor, StickerContentProvider.ANDROID_APP_DOWNLOAD_LINK_IN_QUERY));
                pack.setAppUrl(string(cursor, StickerContentProvider.IOS_APP_DOWNLOAD_LINK_IN_QUERY));
                // Each pack costs one extra query, so n packs make n + 1 provider queries.
                pack.setStickers(loadStickers(resolver, pack.identifier));
                packs.add(pack);
            }
        }
        return packs;
    }

    private static ArrayList<Sticker> loadStickers(ContentResolver resolver, String identifier) {
        ArrayList<Sticker> stickers = new ArrayList<>();
        try (Cursor cursor = resolver.query(StickerUris.getStickerListUri(identifier), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The emoji column is a comma-separated list: "a,b" becomes two entries, and a
                // value with no comma becomes one.
                stickers.add(new Sticker(string(cursor, StickerContentProvider.STICKER_FILE_NAME_IN_QUERY),
                        Arrays.asList(string(cursor, StickerContentProvider.STICKER_FILE_EMOJI_IN_QUERY).split(","))));
            }
        }
        return stickers;
    }

    private static String string(Cursor cursor, String column) {
        // Returns null for a null column value.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
