/*
 * Answers the messaging app's content queries by matching the URI path against four patterns: the
 * pack list, one pack, one pack's sticker list, and a single file of a pack. Packs are read from
 * StickerPackFactory.getStickerPacks() on every call, so nothing is held between queries. Metadata
 * and sticker rows are built into in-memory MatrixCursors. A file is opened only after its pack is
 * found and the name is checked against that pack's tray image and stickers. Writes are refused,
 * so the provider only reads.
 */
package com.didi.createstickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Serves the packs of StickerPackFactory to the messaging app: the pack list, one pack, a pack's
 * stickers, and each sticker or tray file (placeholders from assets, the rest from the external
 * pictures folder).
 */
public class StickerContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.didi.createstickers.stickercontentprovider";
    public static final String METADATA = "metadata";
    public static final String STICKERS = "stickers";
    public static final String STICKERS_ASSET = "stickers_asset";

    public static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    public static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    public static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    public static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    public static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    public static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";
    public static final String PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    public static final String PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    public static final String PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    public static final String LICENSE_AGREEMENT_WEBSITE = "sticker_pack_license_agreement_website";
    public static final String IMAGE_DATA_VERSION = "image_data_version";
    public static final String AVOID_CACHE = "whatsapp_will_not_cache_stickers";
    public static final String ANIMATED_STICKER_PACK = "animated_sticker_pack";
    public static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    public static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * Each "*" matches one path segment: "metadata/abc" gives METADATA_CODE_FOR_SINGLE_PACK and
     * "stickers_asset/abc/1.webp" gives STICKERS_ASSET_CODE, while any other path gets NO_MATCH
     * and falls to the default branches.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here because every query reads the packs fresh from
        // StickerPackFactory.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; each code always returns its full
        // fixed set of columns.
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return getPackInfo(uri, StickerPackFactory.getStickerPacks());
            case METADATA_CODE_FOR_SINGLE_PACK:
                // The last segment is the pack identifier; an unknown identifier yields an empty
                // cursor rather than an exception.
                StickerPack pack = findPack(uri.getLastPathSegment());
                return getPackInfo(uri, pack == null ? Collections.<StickerPack>emptyList() : Collections.singletonList(pack));
            case STICKERS_CODE:
                // getStickers takes a null pack and returns an empty cursor, so an unknown pack is
                // not an error here either.
                return getStickers(uri, findPack(uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    private static StickerPack findPack(String identifier) {
        for (StickerPack pack : StickerPackFactory.getStickerPacks()) {
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    private Cursor getPackInfo(Uri uri, List<StickerPack> packs) {
        // The column order here must match the value order in addRow below, because MatrixCursor
        // fills columns by position.
        MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_PACK_IDENTIFIER_IN_QUERY,
                STICKER_PACK_NAME_IN_QUERY, STICKER_PACK_PUBLISHER_IN_QUERY, STICKER_PACK_ICON_IN_QUERY,
                ANDROID_APP_DOWNLOAD_LINK_IN_QUERY, IOS_APP_DOWNLOAD_LINK_IN_QUERY, PUBLISHER_EMAIL,
                PUBLISHER_WEBSITE, PRIVACY_POLICY_WEBSITE, LICENSE_AGREEMENT_WEBSITE, IMAGE_DATA_VERSION,
                AVOID_CACHE, ANIMATED_STICKER_PACK});
        for (StickerPack pack : packs) {
            // AVOID_CACHE is always written as 0, and the animated flag is written as 1 or 0
            // because cursor columns hold integers, not booleans.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImage,
                    pack.playStoreUrl, pack.appUrl, pack.email, pack.website, pack.privacyPolicy,
                    pack.licenseAgreement, pack.imageDataVersion, 0, pack.isAnimated ? 1 : 0});
        }
        // Registers the query URI so observers of it are told when notifyChange is called for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor getStickers(Uri uri, @Nullable StickerPack pack) {
        MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});
        if (pack != null) {
            for (Sticker sticker : pack.getStickers()) {
                // Emojis are joined with commas, e.g. ["a","b"] becomes "a,b"; an empty list gives
                // an empty string.
                cursor.addRow(new Object[]{sticker.fileName, android.text.TextUtils.join(",", sticker.emojis)});
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The match is checked before the segments are indexed, so a shorter path raises
        // FileNotFoundException instead of an index error.
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Not a sticker file: " + uri);
        }
        StickerPack pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        // A name is served only when the pack lists it, either as its tray image or as one of its
        // stickers.
        if (pack == null || !isPackFile(pack, fileName)) {
            throw new FileNotFoundException("No file " + fileName + " in pack " + segments.get(1));
        }
        // The placeholder sticker and the default tray ship with the app; the rest are the user's.
        if (fileName.equals("0.webp") || fileName.equals("tray.png")) {
            try {
                return getContext().getAssets().openFd(fileName);
            } catch (IOException e) {
                // The IOException is rewrapped because openAssetFile may only declare
                // FileNotFoundException.
                throw new FileNotFoundException(e.getMessage());
            }
        }
        // Every other file is read from the app's external pictures folder, where addToPack copies
        // new stickers.
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        // Opened read-only from offset 0; UNKNOWN_LENGTH makes the reader take the file to its
        // end.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static boolean isPackFile(StickerPack pack, String fileName) {
        if (fileName.equals(pack.trayImage)) {
            return true;
        }
        for (Sticker sticker : pack.getStickers()) {
            if (sticker.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // List URIs get a dir MIME type and a single pack gets an item type; for files, "tray.png"
        // maps to image/png and every other name, including "0.webp", maps to image/webp.
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // All three write operations throw, so callers can only query and open files.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
