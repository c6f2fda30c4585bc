/*
 * Describes one sticker pack: its identity, display and contact strings, publishing state and list
 * of Sticker entries, and can be sent through a Parcel. setStickers keeps totalSize in step with
 * the list. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.didi.createstickers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StickerPack implements Parcelable {
    public String identifier;
    public String name;
    public String publisher;
    public String trayImage;
    public String imageDataVersion;
    public String playStoreUrl;
    public String appUrl;
    private boolean published;
    public final String email;
    public final String website;
    public final String privacyPolicy;
    public final String licenseAgreement;
    private List<Sticker> stickers;
    /**
     * Sum of the stickers' sizes, recomputed only by setStickers, so later changes to a sticker's
     * size or to the list are not reflected.
     */
    private long totalSize;
    public boolean isAnimated = false;

    /**
     * Leaves stickers null until setStickers is called, so getStickers returns null before then.
     */
    public StickerPack(String identifier, String name, String publisher, String trayImage, String email, String website, String privacyPolicy, String licenseAgreement, String imagesDataVersion, boolean isAnimated) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImage = trayImage;
        this.email = email;
        this.website = website;
        this.privacyPolicy = privacyPolicy;
        this.licenseAgreement = licenseAgreement;
        this.imageDataVersion = imagesDataVersion;
        this.isAnimated = isAnimated;
    }

    public boolean isPublished() {
        return published;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setPlayStoreUrl(String playStoreUrl) {
        this.playStoreUrl = playStoreUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * Example: three stickers of sizes 10, 20 and 0 give totalSize 30. A null list throws in the
     * loop.
     */
    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
        this.totalSize = 0;
        for (Sticker sticker : stickers) {
            this.totalSize += sticker.size;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order, which differs from the field declaration order, is the wire format;
        // the Parcel constructor mirrors it line for line, so adding or moving a field means
        // changing both.
        dest.writeString(this.identifier);
        dest.writeString(this.name);
        dest.writeString(this.publisher);
        dest.writeString(this.trayImage);
        dest.writeString(this.email);
        dest.writeString(this.website);
        dest.writeString(this.privacyPolicy);
        dest.writeString(this.licenseAgreement);
        dest.writeString(this.appUrl);
        // A null sticker list is written as a null marker and read back as null.
        dest.writeTypedList(this.stickers);
        dest.writeLong(this.totalSize);
        dest.writeString(this.playStoreUrl);
        // Booleans travel as a byte, 1 for true and 0 for false; reading treats any nonzero byte
        // as true.
        dest.writeByte(this.published ? (byte) 1 : (byte) 0);
        dest.writeString(this.imageDataVersion);
        dest.writeByte(this.isAnimated ? (byte) 1 : (byte) 0);
    }

    /**
     * Empty pack with an empty sticker list and an empty identifier; the final contact fields are
     * set to null and the other strings stay null.
     */
    public StickerPack() {
        stickers = new ArrayList<>();
        identifier = "";
        email = null;
        website = null;
        privacyPolicy = null;
        licenseAgreement = null;
    }

    public StickerPack(Parcel in) {
        this.identifier = in.readString();
        this.name = in.readString();
        this.publisher = in.readString();
        this.trayImage = in.readString();
        this.email = in.readString();
        this.website = in.readString();
        this.privacyPolicy = in.readString();
        this.licenseAgreement = in.readString();
        this.appUrl = in.readString();
        this.stickers = in.createTypedArrayList(Sticker.CREATOR);
        this.totalSize = in.readLong();
        this.playStoreUrl = in.readString();
        this.published = in.readByte() != 0;
        this.imageDataVersion = in.readString();
        this.isAnimated = in.readByte() != 0;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel source) {
            return new StickerPack(source);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
}
