/*
 * Builds the list of sticker packs from saved preferences: one pack per number up to the stored
 * pack count, each filled from that number's sticker count, tray setting and name.
 */
package com.didi.createstickers;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class StickerPackFactory {

    @NonNull
    static List<StickerPack> getStickerPacks() {
        return buildStickerPacks();
    }

    @NonNull
    private static StickerPack createStickerPack(String identifier, String prefix) {
        // Uses the saved name under key prefix-name when present, else a default such as Sticker
        // Creator 2 for prefix 2.
        String name = Prefs.getString(prefix + "-name", null) != null ? Prefs.getString(prefix + "-name", "pack") : "Sticker Creator " + prefix;
        String publisher = Prefs.getString("stickers-publisher","@StickerStudio");
        StickerPack stickerPack;
        List<Sticker> stickers = new ArrayList<>();
        // The stored value is one more than the number of user stickers, so the default 1 means
        // none.
        int numStickers = Prefs.getInt(prefix, 1)-1;
        String version = String.valueOf(numStickers);
        int tray = Prefs.getInt(prefix + "-tray", 0);
        String trayFile;
        if (tray == 0){
            trayFile = "tray.png";
        } else {
            trayFile = prefix + "-tray.webp";
            // With a custom tray the version also encodes the tray value, e.g. tray 2 and 5
            // stickers give 25; without one it is just the sticker count.
            version = String.valueOf(tray * 10 + numStickers);
        }
        // Packs with fewer than three user stickers are padded with the shared 0.webp file to
        // exactly three entries, e.g. one sticker under prefix 2 gives 0.webp, 0.webp, 2-1.webp.
        if (numStickers == 0){
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
        } else if (numStickers == 1) {
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker(prefix + "-1.webp", Arrays.asList("☕,☕".split(","))));
        } else if (numStickers == 2) {
            stickers.add(new Sticker("0.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker(prefix + "-1.webp", Arrays.asList("☕,☕".split(","))));
            stickers.add(new Sticker(prefix + "-2.webp", Arrays.asList("☕,☕".split(","))));
        } else {
            for(int i = 1; i <= numStickers; i++){
                stickers.add(new Sticker(prefix + "-" + i + ".webp", Arrays.asList("☕,☕".split(","))));
            }
        }
        stickerPack =  new StickerPack(identifier, name, publisher, trayFile, "contact@mail.example", "", "", "", version, false);

        stickerPack.setStickers(stickers);
        return stickerPack;
    }

    @NonNull
    private static List<StickerPack> buildStickerPacks() {
        List<StickerPack> stickerPackList = new ArrayList<>();
        String userId;
        // When the saditi flag is set, identifiers gain the saved user id and a dot, e.g. abc.1;
        // otherwise they are the bare pack numbers.
        if (Prefs.getBoolean("saditi", false)) {
            userId = Prefs.getString("USER_ID", "") + ".";
        } else
            userId = "";
        for (int i = 1; i <= Prefs.getInt("identifier", 1); i++) {
            stickerPackList.add(createStickerPack(userId + i,"" + i));
        }
        for (StickerPack stickerPack : stickerPackList) {
            stickerPack.setPlayStoreUrl("https://play.google.com/store/apps/details?id=com.didi.createstickers");
            stickerPack.setAppUrl("");
        }
        return stickerPackList;
    }

}
